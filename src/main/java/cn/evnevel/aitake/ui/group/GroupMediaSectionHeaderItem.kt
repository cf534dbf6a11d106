/*
 * Shows a date section's header with its label and the number of media items in it.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.media.SectionHeader

/** LazyList 列表项：日期区块标题 */
internal class GroupMediaSectionHeaderItem(
    private val dateLabel: String,
    private val sectionItems: List<HomeMediaItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only the item count is used here; the items themselves are not drawn.
        SectionHeader(dateLabel, sectionItems.size)
    }
}
