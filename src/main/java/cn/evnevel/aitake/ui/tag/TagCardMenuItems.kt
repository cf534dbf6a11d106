/*
 * Supplies the two entries of a tag card's dropdown menu, edit and delete; each entry first closes
 * the menu through the shared showMenu flag and then calls its callback.
 */
package cn.evnevel.aitake.ui.tag

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * TagCard 的 DropdownMenu 两项 —— 编辑 / 删除。
 *
 * 点击任一项时先收起菜单（showMenu = false），再执行对应回调。
 */
internal class TagCardMenuItems(
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>,
) {

    @Composable
    fun invoke(scope: ColumnScope) {
        // The callbacks take no arguments, so the tag they act on must already be captured inside
        // onEdit and onDelete.
        DropdownMenuItem(
            text = { Text("编辑") },
            onClick = {
                showMenu.value = false
                onEdit()
            },
        )
        DropdownMenuItem(
            text = { Text("删除") },
            onClick = {
                showMenu.value = false
                onDelete()
            },
        )
    }
}
