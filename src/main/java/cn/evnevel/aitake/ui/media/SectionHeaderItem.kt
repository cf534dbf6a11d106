/*
 * Shows a lazy-list section header by passing the date label and the section's item count to
 * SectionHeader.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.evnevel.aitake.data.model.HomeMediaItem

@Composable
internal fun LazyItemScope.SectionHeaderItem(dateLabel: String, sectionItems: List<HomeMediaItem>) {
    SectionHeader(dateLabel, sectionItems.size)
}
