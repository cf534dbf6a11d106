/*
 * Draws one lazy-list row by index, handing the matching feedback entry to FeedbackItemCard.
 */
package cn.evnevel.aitake.ui.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.evnevel.aitake.data.api.FeedbackItemDto

internal class FeedbackItemContent(
    private val items: List<FeedbackItemDto>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val feedback = items[index]
        FeedbackItemCard(feedback)
    }
}
