package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import java.util.Comparator

/** Oldest first — sipariş tarihi. */
internal val ByCreatedAsc: Comparator<Order> = compareBy { it.createdAt }
