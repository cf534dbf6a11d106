/*
 * Index-based span function: for index i it passes the scope and items[i] to span, and an index
 * outside items throws.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class IndexedSpan(
    val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    val items: List<Any>
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, items[index])
}
