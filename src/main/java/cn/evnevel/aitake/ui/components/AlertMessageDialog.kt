package cn.evnevel.aitake.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 「提示」对话框：有 [message] 时显示；确认按钮或点外部都调用 [onDismiss]（由它清除消息）。 */
@Composable
internal fun AlertMessageDialog(message: String?, confirmLabel: String = "知道了", onDismiss: () -> Unit) {
    if (message == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("提示") },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(confirmLabel) } },
    )
}
