package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAvailStore

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Trie les pharmacies par nom, sans tenir compte de la casse.
 */
internal class AvailNameComparator<T> : Comparator<AdminAvailStore> {
    override fun compare(a: AdminAvailStore, b: AdminAvailStore): Int {
        // Both names are lowercased first, so "abc" and "ABC" compare as equal and return 0.
        val an = a.name.lowercase()
        val bn = b.name.lowercase()
        return compareValues(an, bn)
    }
}
