/*
 * Renders a lazy list section header showing the date label and the count of that section's media
 * items.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.evnevel.aitake.data.model.HomeMediaItem

internal class SectionHeaderContent(
    private val dateLabel: String,
    private val sectionItems: List<HomeMediaItem>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        SectionHeader(dateLabel, sectionItems.size)
    }
}
