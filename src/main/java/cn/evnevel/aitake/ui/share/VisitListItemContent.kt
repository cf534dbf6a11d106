/*
 * Draws one row of the visit list. The entry at the given index is cast to
 * MediaShareMyVisitItemDto, and its fields are passed to ShareListItem as the title, subtitle,
 * preview media and row click handler. Trailing share and delete icon buttons follow. The row
 * click, share and delete callbacks all receive the same item instance.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.MediaShareMyVisitItemDto
import cn.evnevel.aitake.data.toHomeMediaPreview

class VisitListItemContent(
    private val items: List<Any?>,
    private val onItemClick: (MediaShareMyVisitItemDto) -> Unit,
    private val onShare: (MediaShareMyVisitItemDto) -> Unit,
    private val onDelete: (MediaShareMyVisitItemDto) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is null or not this DTO, and an out-of-range index also
        // throws, so items must hold only these DTOs.
        val item = items[index] as MediaShareMyVisitItemDto
        // Null fields fall back rather than fail: a missing group name uses the fixed title, and a
        // missing owner or time becomes empty, so both null gives the subtitle " · ". A null
        // preview list becomes an empty list.
        ShareListItem(
            item.groupName ?: "分享",
            ((item.ownerName ?: "") + " · " + (item.lastAccessTimeLabel ?: "")),
            item.previewMediaList?.map(::toHomeMediaPreview) ?: emptyList(),
            { onItemClick(item) }
        ) {
            // Trailing share / delete actions
            Row(
                modifier = Modifier.padding(start = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = { onShare(item) },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(Icons.Default.Share, contentDescription = null)
                }
                IconButton(
                    onClick = { onDelete(item) },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        }
    }
}
