package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import java.util.Comparator

/** Most-recently-updated first. */
internal val ByUpdatedDesc: Comparator<Order> = compareByDescending { it.updatedAt }
