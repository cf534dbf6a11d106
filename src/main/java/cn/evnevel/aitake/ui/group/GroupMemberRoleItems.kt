/*
 * Renders one dropdown entry per role pair, showing its label and, on click, closing the menu and
 * asking the view model to switch the member to that role's code. It passes onMemberUpdated along
 * to updateMemberRole.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.GroupMemberRoleItems(
    roleDict: MutableState<List<Pair<String, String>>>,
    viewModel: GroupListViewModel,
    member: GroupMemberInfo,
    onMemberUpdated: () -> Unit,
    expanded: MutableState<Boolean>
) {
    // Each pair is a role code and its display label; only the label is shown, and the code is
    // what gets sent.
    roleDict.value.forEach { (code, altLabel) ->
        DropdownMenuItem(
            text = { RoleLabelText(altLabel) },
            onClick = remember(viewModel, member, code, onMemberUpdated) {
                RoleMenuClick(viewModel, member, code, expanded, onMemberUpdated)
            }
        )
    }
}

@Composable
internal fun RoleLabelText(label: String) {
    Text(label)
}

/** Closes the menu and sets the member's role. */
internal class RoleMenuClick(
    private val viewModel: GroupListViewModel,
    private val member: GroupMemberInfo,
    private val code: String,
    private val expanded: MutableState<Boolean>,
    private val onMemberUpdated: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        // The update runs in the view model's scope, so it carries on after the menu has closed.
        viewModel.viewModelScope.launch { viewModel.updateMemberRole(member.id, code, onMemberUpdated) }
    }
}
