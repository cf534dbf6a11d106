/*
 * Draws one grid cell: it casts the item at the index to TagPageItem and builds a TagCard whose
 * click, edit and delete callbacks are remembered per tag, so they keep their identity across
 * recompositions.
 */
package cn.evnevel.aitake.ui.tag

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.evnevel.aitake.data.model.TagPageItem

/**
 * LazyVerticalGrid.items(..., itemContent) 的 item row composable。
 *
 * # 捕获
 * - [items] 多项数据
 * - [onTagClick] 转发
 * - [editingTag] / [deletingTag] 全局状态写端
 */
internal class TagGridItemContent(
    private val items: List<Any?>,
    private val onTagClick: (Int?, String) -> Unit,
    private val editingTag: MutableState<TagPageItem?>,
    private val deletingTag: MutableState<TagPageItem?>,
) {

    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if the entry at this index is not a TagPageItem.
        val tag = items[index] as TagPageItem
        TagCard(
            tag,
            remember(onTagClick, tag) { TagClickAction(onTagClick = onTagClick, tag = tag) },
            remember(tag) { EditTagAction(tag = tag, editingTag = editingTag) },
            remember(tag) { DeleteTagAction(tag = tag, deletingTag = deletingTag) },
        )
    }
}
