package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import java.util.Comparator

/** Oldest first — sipariş tarihi: ascending by createdAt, so the earliest created order sorts first. */
internal val ByCreatedAsc: Comparator<Order> = compareBy { it.createdAt }
