/*
 * Orders are sorted by updatedAt, newest first.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order

class OrdersByUpdatedAtDescending : Comparator<Order> {
  /**
   * The arguments are swapped to reverse the order, so updatedAt 20 sorts before 10; because
   * compareValues puts null below any value, a null updatedAt would sort last.
   */
  override fun compare(first: Order, second: Order): Int = compareValues(second.updatedAt, first.updatedAt)
}
