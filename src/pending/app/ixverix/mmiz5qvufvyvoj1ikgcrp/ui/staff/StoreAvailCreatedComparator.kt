/*
 * Sorts with the given comparator first and, on ties, puts the later createdAt first. Every
 * compared value must be a StoreAvail or the cast throws.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreAvail

class StoreAvailCreatedComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thenByDescending.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(
            (b as StoreAvail).createdAt,
            (a as StoreAvail).createdAt
        )
    }
}
