/*
 * Renders one admin list row by index and shows a busy toggle while the account id is in the view
 * model's togglingAdmins.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AdminAccount

/** Строка списка администраторов по индексу; суперадмина открыть нельзя. */
internal class AdminAccountsItemContent(
    private val items: List<AdminAccount>,
    private val vm: AdminViewModel,
    private val onEdit: (Long) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val a = items[index]
        // Tapping a super admin row does nothing, but its toggle still calls setAdminActive.
        AdminAccountRow(a, a.id in vm.togglingAdmins,
            onOpen = { if (!a.superAdmin) onEdit(a.id) },
            onToggle = { active -> vm.setAdminActive(a, active) })
    }
}
