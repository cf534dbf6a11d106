package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.GroupMemberRoleItems(
    roleDict: MutableState<List<Pair<String, String>>>,
    viewModel: GroupListViewModel,
    member: GroupMemberInfo,
    onMemberUpdated: () -> Unit,
    expanded: MutableState<Boolean>
) {
    // Each pair holds a role code and its label; the label is shown and the code is passed on
    // click.
    roleDict.value.forEach { (code, altLabel) ->
        DropdownMenuItem(
            text = { RoleLabelText(altLabel) },
            onClick = remember(viewModel, member, code, onMemberUpdated) {
                RoleMenuClick(viewModel, member, code, expanded, onMemberUpdated)
            }
        )
    }
}
