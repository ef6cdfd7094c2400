package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

import kotlinx.serialization.Serializable

/**
 * Solde des bons d'achat du client, en FC.
 */
@Serializable
data class VoucherBalance(
    val balance: Int = 0,
)
