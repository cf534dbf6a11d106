/*
 * A LaunchedEffect block that requests the next page when more pages exist, no load is running,
 * and the grid shows an item at or past the end of the tag list.
 */
package cn.evnevel.aitake.ui.tag

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import cn.evnevel.aitake.data.model.TagPageItem
import kotlinx.coroutines.CoroutineScope

/**
 * LaunchedEffect block —— 无限滚动触发：当列表底部可见且 hasMore / !loading 时调 loadTags。
 *
 * # 捕获
 * - [listState] LazyGridState —— 可见 itemsIndex 判定
 * - [viewModel]
 * - [hasMore] / [loading] / [tagList] —— 分页状态
 */
internal class TagListLoadMore(
    private val listState: LazyGridState,
    private val viewModel: TagListViewModel,
    private val hasMore: State<Boolean>,
    private val loading: State<Boolean>,
    private val tagList: State<List<TagPageItem>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (hasMore.value && !loading.value) {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // With no visible items this gives 0, so an empty list (size 0) still triggers a load.
            val lastIndex = last?.index ?: 0
            // With 20 tags, an item at index 20 or above must be visible, meaning an item after
            // the tags.
            if (lastIndex >= tagList.value.size) {
                viewModel.loadTags(false)
            }
        }
    }
}
