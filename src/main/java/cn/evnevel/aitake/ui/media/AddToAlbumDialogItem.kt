/*
 * Draws one selectable album row in a lazy list. It finds the album by index, turns its id into an
 * Int, and shows a checkbox, the album name and the media count. The row never changes the
 * selection itself. A click on the row or the checkbox passes a new set, with the id added or
 * removed, to onSelectionChange. The caller must keep that state and recompose with the updated
 * selectedIds.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeAlbumItem
import cn.evnevel.aitake.ui.theme.aitakeBlue
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary

/**
 * Both the list and the selected ids are read when the row composes, so the row shows a change
 * only after it is recomposed with new values.
 */
internal class AddToAlbumDialogItem(
    private val items: List<HomeAlbumItem>,
    private val selectedIds: Set<Int>,
    private val onSelectionChange: (Set<Int>) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, because an out-of-range index throws from the list
        // lookup.
        val album = items[index]
        // Albums whose id is not numeric are not listed
        val albumId = album.id.toIntOrNull() ?: return
        // The click lambda below captures isSelected, so a row click toggles relative to the set
        // seen in this composition.
        val isSelected = selectedIds.contains(albumId)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Row click toggle example: with selectedIds {1,2}, albumId 2 sends {1} and
                    // albumId 3 sends {1,2,3}.
                    onSelectionChange(
                        if (isSelected) selectedIds - albumId else selectedIds + albumId,
                    )
                },
            shape = RoundedCornerShape(8.dp),
            color = if (isSelected) aitakeBlue.copy(alpha = 0.12f) else aitakeSectionBg,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox acts on the checked value it receives rather than on isSelected, so
                // it adds or removes the id depending on that value.
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = {
                        onSelectionChange(
                            if (it) selectedIds + albumId else selectedIds - albumId,
                        )
                    },
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the name the remaining width, which pushes the count to the end
                // of the row, and long names are cut to one line.
                Text(
                    text = album.albumName,
                    modifier = Modifier.weight(1f),
                    color = aitakeTextPrimary,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The count is shown as a number followed by a fixed suffix.
                Text(
                    text = "${album.mediaCount} 张",
                    color = aitakeTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
