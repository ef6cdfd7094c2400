/*
 * Orders StoreAvail values by descending waiting, with nulls last because compareValues ranks null
 * lowest, and any other type fails the cast.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvail

class StoreAvailWaitingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (b as StoreAvail).waiting,
            (a as StoreAvail).waiting
        )
    }
}
