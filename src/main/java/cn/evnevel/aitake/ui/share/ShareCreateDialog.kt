/*
 * Collects a share's name, description and VIEW/EDIT permission in remembered states, and on
 * confirm hands all five states, including error and creating, to the suspend create callback. The
 * callback runs in the dialog's coroutine scope and owns the outcome. Before launching, the dialog
 * only clears error and sets creating, so create must reset creating itself or the confirm button
 * stays disabled.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * 创建分享链接的对话框：名称、描述与权限（仅查看/可编辑）。确认时以这些状态调用 [create]
 * （[shareCreate] 或 [albumShareCreate]），由它写回 error 与 creating 并在成功时关闭。
 */
@Composable
internal fun ShareCreateDialog(
    initialName: String,
    onDismiss: () -> Unit,
    create: suspend (
        name: MutableState<String>,
        description: MutableState<String>,
        permission: MutableState<String>,
        error: MutableState<String>,
        creating: MutableState<Boolean>,
    ) -> Unit,
) {
    // Seeded from initialName only on first composition; later changes to initialName do not reach
    // an open dialog.
    val name = remember { mutableStateOf(initialName) }
    val description = remember { mutableStateOf("") }
    // Only the strings "VIEW" and "EDIT" are ever stored here. The chips below compare against
    // them, and create receives the raw string.
    val permission = remember { mutableStateOf("VIEW") }
    val error = remember { mutableStateOf("") }
    // Stays true from the confirm click until create resets it. Meanwhile the confirm button is
    // disabled, so a second tap cannot start a parallel create.
    val creating = remember { mutableStateOf(false) }
    // The scope ends with the dialog's composition, so dismissing mid-request cancels the running
    // create.
    val scope = rememberCoroutineScope()
    // Tapping outside or pressing back calls onDismiss even while a create is still running.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("创建分享链接") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("分享名称") }, singleLine = true)
                OutlinedTextField(value = description.value, onValueChange = { description.value = it }, label = { Text("分享描述") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = permission.value == "VIEW", onClick = { permission.value = "VIEW" }, label = { Text("仅查看") })
                    FilterChip(selected = permission.value == "EDIT", onClick = { permission.value = "EDIT" }, label = { Text("可编辑") })
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(
                enabled = !creating.value,
                onClick = {
                    creating.value = true
                    error.value = ""
                    scope.launch { create(name, description, permission, error, creating) }
                },
            ) { with(ShareCreateButtonContent(creating)) { invoke() } }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
