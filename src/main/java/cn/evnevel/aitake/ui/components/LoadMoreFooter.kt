package cn.evnevel.aitake.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary

/** 列表底部：还有下一页时转圈，列表滚到这里即 [onLoadMore]（每个 [loadedCount] 一次）；否则「没有更多了」。 */
@Composable
internal fun LoadMoreFooter(hasMore: Boolean, loadedCount: Int, onLoadMore: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        if (hasMore) {
            LaunchedEffect(loadedCount) { onLoadMore() }
            CircularProgressIndicator(Modifier.size(24.dp))
        } else {
            Text("没有更多了", color = aitakeTextTertiary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
