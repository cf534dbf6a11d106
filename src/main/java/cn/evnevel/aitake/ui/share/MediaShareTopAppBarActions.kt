/*
 * Builds the top app bar actions from state it reads. It writes only the two sheet flags and calls
 * into the view model. Outside edit mode it offers share when a share token exists, and upload and
 * edit when adding or removing is allowed. In edit mode it offers select-all or deselect-all and
 * done. Selection changes go through toggleSelection one id at a time, never by assigning the set.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

class MediaShareTopAppBarActions(
    private val viewModel: MediaShareDetailViewModel,
    private val canAddOrRemove: Boolean,
    private val selectedIds: State<Set<String>>,
    private val mediaList: State<List<HomeMediaItem>>,
    private val editMode: State<Boolean>,
    private val showShareSheet: MutableState<Boolean>,
    private val showUploadChoice: MutableState<Boolean>,
) {
    @Composable
    fun Actions(scope: RowScope) {
        // Share shows only when the token is non-blank.
        if (!editMode.value && viewModel.shareToken.isNotBlank()) {
            IconButton(onClick = { showShareSheet.value = true }) { ShareIcon() }
        }

        if (!editMode.value && canAddOrRemove) {
            IconButton(onClick = { showUploadChoice.value = true }) { UploadIcon() }

            TextButton(onClick = { viewModel.setEditMode(true) }) { EditLabel() }
        }

        if (editMode.value) {
            TextButton(
                onClick = {
                    if (selectedIds.value.size == mediaList.value.size && mediaList.value.isNotEmpty()) {
                        // Every item is selected here, so toggling each selected id empties the
                        // selection: with 3 of 3 selected, all 3 are toggled off.
                        selectedIds.value.forEach(viewModel::toggleSelection)
                    } else {
                        // Only the unselected items are toggled, so a partial selection becomes all.
                        mediaList.value.filter { it.id !in selectedIds.value }.forEach { viewModel.toggleSelection(it.id) }
                    }
                }
            ) {
                // The label uses the same test as the click handler, so an empty list always shows
                // select-all.
                Text(
                    if (selectedIds.value.size == mediaList.value.size && mediaList.value.isNotEmpty()) "取消全选" else "全选",
                    color = aitakeTextPrimary
                )
            }
            TextButton(onClick = { viewModel.setEditMode(false) }) { DoneLabel() }
        }
    }
}
