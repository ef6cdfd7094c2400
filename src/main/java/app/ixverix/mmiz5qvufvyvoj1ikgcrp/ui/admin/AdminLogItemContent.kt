/*
 * Renders one admin log row in a lazy list by looking up the entry at the given index in the
 * captured list and passing it to LogRow.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminLogEntry

class AdminLogItemContent(
    private val items: List<AdminLogEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val data = items[index]
        LogRow(data)
    }
}
