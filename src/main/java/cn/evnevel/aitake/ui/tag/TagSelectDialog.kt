/*
 * Fetches the full tag list once per groupId and lets the user toggle tags into a set of ids. On
 * confirm it reports the chosen tags' ids and names in list order.
 */
package cn.evnevel.aitake.ui.tag

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.TagInfo

/**
 * 标签多选对话框：列出当前用户的标签，确认时回调选中的 id 与名称
 */
@Composable
fun TagSelectDialog(
    title: String,
    preselectedIds: List<Int>,
    groupId: Int? = null,
    onDismiss: () -> Unit,
    onConfirm: (List<Int>, List<String>) -> Unit,
) {
    // Empty until the request succeeds, so the "暂无标签" text also shows while loading.
    var tags by remember { mutableStateOf<List<TagInfo>>(emptyList()) }
    // Seeded once from preselectedIds; later changes to that argument are ignored.
    var selected by remember { mutableStateOf(preselectedIds.toSet()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Reruns the load whenever groupId changes; the request itself takes no arguments.
    LaunchedEffect(groupId) {
        try {
            val res = ApiClient.rogApi.getTagList()
            // A failed response shows its msg instead of the list, or a fallback text when msg is
            // null.
            if (res.isSuccess) tags = res.data.orEmpty() else error = res.msg ?: "加载标签失败"
        } catch (e: Exception) {
            error = "加载标签失败: ${e.message}"
        }
    }
    // On confirm, selected ids missing from the loaded list are dropped and null names become
    // empty. With selected {3, 7} and tags [7 "猫", 3 unnamed], the callback gets [7, 3] and ["猫",
    // ""].
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            when {
                // An error hides the list entirely, even if tags loaded earlier.
                error != null -> Text(error!!, color = MaterialTheme.colorScheme.error)
                tags.isEmpty() -> Text("暂无标签")
                else -> LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(tags, key = { it.id }) { tag ->
                        Row(
                            Modifier.fillMaxWidth().clickable { selected = if (tag.id in selected) selected - tag.id else selected + tag.id },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCheckedChange is null, so the row's clickable handles every tap
                            // and the box only mirrors the selection.
                            Checkbox(checked = tag.id in selected, onCheckedChange = null)
                            Text(tag.name ?: "标签 ${tag.id}")
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val chosen = tags.filter { it.id in selected }
                onConfirm(chosen.map { it.id }, chosen.map { it.name.orEmpty() })
            }) { Text("确认") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
