/*
 * Draws a 20dp arrow that shows the view model's current sort direction, reading
 * viewModel.sortOrder each time it composes.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

/**
 * 排序方向图标：正序显示向上箭头 ↑，倒序显示向下箭头 ↓
 */
internal class SortOrderIcon(private val viewModel: MediaListViewModel) {
    @Composable
    fun invoke() {
        // Only the exact string "desc" gives the down arrow and "倒序". Any other value, including a
        // different case, falls through to the up arrow and "正序".
        Icon(
            imageVector = if (viewModel.sortOrder == "desc") Icons.Default.ArrowDownward
                         else Icons.Default.ArrowUpward,
            contentDescription = if (viewModel.sortOrder == "desc") "倒序" else "正序",
            modifier = Modifier.size(20.dp),
            tint = aitakeTextPrimary,
        )
    }
}
