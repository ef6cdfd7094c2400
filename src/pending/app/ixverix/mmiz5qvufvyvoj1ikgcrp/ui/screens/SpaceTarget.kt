package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.ActAs

/**
 * Sealed, so adding a variant breaks every exhaustive when over it.
 */
internal sealed interface SpaceTarget {
    data object Client : SpaceTarget
    data class As(val actAs: ActAs) : SpaceTarget
    data object Admin : SpaceTarget
}
