package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

/**
 * Ascending by createdAt, so the earliest created order sorts first.
 */
class OrdersByCreatedAt : Comparator<Order> {
  override fun compare(first: Order, second: Order): Int = compareValues(first.createdAt, second.createdAt)
}
