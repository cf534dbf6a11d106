/*
 * Adapts an item-based span lambda to the grid's index-based span callback, passing the span scope
 * through unchanged.
 */
package cn.evnevel.aitake.ui.tag

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** 按下标取跨度 —— 把下标映射到对应项，再交给 [span]。 */
internal class TagGridSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
