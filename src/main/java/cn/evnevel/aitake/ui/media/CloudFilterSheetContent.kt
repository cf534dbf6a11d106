/*
 * Returns a composable lambda that shows two single-choice chip rows, one for the sort field and
 * one for the sort direction. Selection state lives entirely in the two MutableState<String>
 * holders the caller passes in. Each chip shows itself selected when its holder equals a fixed
 * string, and writes that string on tap, so the caller reads the choice back from the same
 * holders.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 云文件筛选面板内容（排序方式、排序方向）。
 */
internal fun cloudFilterSheetContent(
    field: MutableState<String>,
    order: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "排序方式",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(12.dp))
        Text("排序字段", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        // Both chips read and write field, so they act as one radio group; if field holds any
        // other string, neither shows selected until one is tapped.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // field receives the raw key, such as "fileCreateTime", not the displayed label.
            AitakeSelectableChip(
                selected = field.value == "fileCreateTime",
                onClick = { field.value = "fileCreateTime" },
                label = { Text("创建时间") },
            )
            AitakeSelectableChip(
                selected = field.value == "createTime",
                onClick = { field.value = "createTime" },
                label = { Text("上传时间") },
            )
        }
        Spacer(Modifier.height(14.dp))
        Text("排序方向", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        // The direction row works the same way over order, with "desc" and "asc" as the only
        // values it writes.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            AitakeSelectableChip(
                selected = order.value == "desc",
                onClick = { order.value = "desc" },
                label = { Text("降序") },
            )
            // Tapping the already-selected chip writes the same value again, so a choice can be
            // switched but never cleared.
            AitakeSelectableChip(
                selected = order.value == "asc",
                onClick = { order.value = "asc" },
                label = { Text("升序") },
            )
        }
    }
}
