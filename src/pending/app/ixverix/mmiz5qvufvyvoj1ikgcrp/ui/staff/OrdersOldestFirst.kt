package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/**
 * Ascending by createdAt, so the oldest order comes first in the sort.
 */
class OrdersOldestFirst : Comparator<Order> {
  override fun compare(first: Order, second: Order): Int = compareValues(first.createdAt, second.createdAt)
}
