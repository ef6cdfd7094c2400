/*
 * Defines a closed set of five targets: two singletons without data, and three cases that each
 * wrap one value.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.ActAs

/**
 * Because it is sealed, a when over it can cover all five cases without an else branch.
 */
sealed interface SpaceTarget {
    data object Client : SpaceTarget
    data class As(val actAs: ActAs) : SpaceTarget
    data class Store(val store: app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store) : SpaceTarget
    data class Driver(val driver: app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver) : SpaceTarget
    data object Admin : SpaceTarget
}
