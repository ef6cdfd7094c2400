/*
 * Sorts store stats by sales, highest first.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreStat

class StoreStatSalesDescending : Comparator<StoreStat> {
    override fun compare(a: StoreStat, b: StoreStat): Int {
        // Passing b before a reverses natural order, giving descending.
        return compareValues(b.sales, a.sales)
    }
}
