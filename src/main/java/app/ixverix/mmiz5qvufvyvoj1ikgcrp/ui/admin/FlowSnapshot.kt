package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.User

/** Instantané des commandes, boutiques, comptes et livreurs. */
internal data class FlowSnapshot(
    val orders: List<Order>,
    val stores: List<Store>,
    val accounts: List<User>,
    val drivers: List<Driver>,
)
