/*
 * Draws one row of a three-column media grid in a lazy list, taking the row by index from
 * precomputed rows. Each square cell shows a thumbnail whose gestures depend on edit mode. Outside
 * edit mode, a tap opens the preview at the item's position in the full media list, and a long
 * press opens the action menu. In edit mode, a tap toggles selection through the view model, and a
 * check icon marks selected items.
 */
package cn.evnevel.aitake.ui.media

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.components.MediaItemView
import cn.evnevel.aitake.ui.theme.aitakeBlue

internal class MediaListViewRowItem(
    private val rows: List<List<HomeMediaItem>>,
    private val selectedIds: State<Set<String>>,
    private val editMode: State<Boolean>,
    private val viewModel: MediaListViewModel,
    private val mediaList: State<List<HomeMediaItem>>,
    private val onMediaTap: (HomeMediaItem, List<HomeMediaItem>) -> Unit,
    private val previewInitialIndex: MutableState<Int?>,
    private val actionMenuMedia: MutableState<HomeMediaItem?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index past the end gives an empty row, which renders as three spacers.
        val rowItems: List<HomeMediaItem> = rows.getOrNull(index) ?: emptyList()
        val density = LocalDensity.current
        val context: Context = LocalContext.current
        // Width of one of the three cells of a row
        val cellWidthPx: Int = (context.resources.displayMetrics.widthPixels - 48) / 3
        // Converts pixels to dp: a 1080 px screen gives (1080 - 48) / 3 = 344 px, about 114.7 dp
        // at density 3.0. The 48 is subtracted in pixels.
        val itemWidth: Dp = (cellWidthPx.toFloat() / density.density).dp
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            for (media in rowItems) {
                val isSelected = selectedIds.value.contains(media.id)
                // Equal weights split the row into three slots, spacers included, and each cell is
                // kept square.
                val cellModifier: Modifier = Modifier.weight(1f).aspectRatio(1f)
                val cellModifierWithEdit: Modifier = cellModifier.padding(4.dp).then(
                    if (editMode.value) Modifier.padding(6.dp) else Modifier
                )

                Box(cellModifierWithEdit, Alignment.TopStart, false) {
                    // In edit mode the thumbnail shrinks by 24 dp, so 114.7 dp becomes 90.7 dp.
                    val thumbSize: Dp = if (editMode.value) itemWidth - 24.dp else itemWidth
                    // The keys are the State holders, not their values, so the lambda reads edit
                    // mode and the list at tap time.
                    val onClick: () -> Unit = remember(editMode, viewModel, media, mediaList, onMediaTap) {
                        {
                            if (!editMode.value) {
                                val idx: Int = mediaList.value.indexOfFirst { m -> m.id == media.id }
                                // Items not found in the full list fall back to the tap callback
                                // instead of the preview.
                                if (idx >= 0) {
                                    previewInitialIndex.value = idx
                                } else {
                                    onMediaTap(media, mediaList.value)
                                }
                            } else {
                                viewModel.toggleSelection(media.id)
                            }
                        }
                    }
                    // Long press is offered only outside edit mode; in edit mode MediaItemView
                    // receives a no-op instead.
                    val onLongClick: (() -> Unit)? = if (!editMode.value) {
                        remember(media) {
                            { actionMenuMedia.value = media }
                        }
                    } else {
                        null
                    }
                    MediaItemView(
                        media,
                        thumbSize,
                        onClick,
                        onLongClick ?: {},
                    )
                    // The check icon sits over the top-right corner, and only while editing.
                    if (editMode.value && isSelected) {
                        Icon(
                            Icons.Default.CheckCircle,
                            null,
                            Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp),
                            aitakeBlue,
                        )
                    }
                }
            }
            // Fill short rows so the cells keep their width
            repeat(3 - rowItems.size) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
