/*
 * Sorts missing-photo orders by deliveredAt, earliest first.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.MissingPhotoOrder

class MissingPhotoDeliveredAtComparator : Comparator<MissingPhotoOrder> {
    override fun compare(a: MissingPhotoOrder, b: MissingPhotoOrder): Int {
        // compareValues orders any null deliveredAt first.
        return compareValues(a.deliveredAt, b.deliveredAt)
    }
}
