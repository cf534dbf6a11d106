/*
 * Renders the action buttons of the group media top app bar. Outside edit mode it shows view-mode,
 * sort, optional upload and filter buttons. These either change view-model state and then call
 * loadMedia(true), or raise a flag the screen reads to open a dialog or sheet. With selection
 * enabled, an edit-mode toggle is always shown, and in edit mode a select-all button builds the
 * wanted selection through per-id viewModel.toggleSelection calls.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.media.MediaListViewMode

class GroupMediaViewTopAppBarActions(
    private val effectiveEditMode: Boolean,
    private val viewModel: GroupMediaViewModel,
    private val showSelection: Boolean,
    private val mediaList: State<List<HomeMediaItem>>,
    private val selectedIds: State<Set<String>>,
    private val editMode: State<Boolean>,
    private val showUploadChoice: MutableState<Boolean>,
    private val showPickerUpload: MutableState<Boolean>,
    private val showFilterSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (!effectiveEditMode) {
            // dateMode is read during composition, and the click flips between DATE and COMPACT.
            val dateMode = viewModel.viewMode == MediaListViewMode.DATE
            IconButton(onClick = {
                viewModel.viewMode = if (dateMode) MediaListViewMode.COMPACT else MediaListViewMode.DATE
                viewModel.loadMedia(true)
            }) { GroupMediaViewDateModeIcon(dateMode)() }
            IconButton(onClick = {
                viewModel.sortOrder = if (viewModel.sortOrder == "desc") "asc" else "desc"
                viewModel.loadMedia(true)
            }) { GroupMediaViewSortIcon(viewModel)() }
            // Upload is offered only for a positive groupId; with an album the user first chooses
            // a method, otherwise the picker opens directly.
            if (viewModel.groupId > 0) {
                IconButton(onClick = {
                    if (viewModel.albumId != null) showUploadChoice.value = true else showPickerUpload.value = true
                }) { GroupMediaViewUploadIcon() }
            }
            IconButton(onClick = { showFilterSheet.value = true }) { GroupMediaViewFilterIcon() }
        }
        if (showSelection && effectiveEditMode) {
            TextButton(onClick = {
                // Clear the selection when everything is selected, otherwise select the rest
                val allIds = mediaList.value.map { it.id }.toSet()
                if (allIds.isNotEmpty() && selectedIds.value.containsAll(allIds)) {
                    // toggleSelection flips one id, so only currently selected ids are toggled
                    // here: all={a,b} and selected={a,b} toggles both off.
                    allIds.forEach { id -> if (id in selectedIds.value) viewModel.toggleSelection(id) }
                } else {
                    // Only unselected ids are toggled: selected {a} of {a,b} toggles b alone, and
                    // selected ids outside the list stay untouched.
                    allIds.forEach { id -> if (id !in selectedIds.value) viewModel.toggleSelection(id) }
                }
            }) { GroupMediaViewSelectAllLabel(mediaList, selectedIds)(this) }
        }
        if (showSelection) {
            // Passes the negation of the current edit state, so each tap switches edit mode on or
            // off.
            TextButton(onClick = { viewModel.setEditMode(!editMode.value) }) {
                GroupMediaViewEditLabel(editMode)(this)
            }
        }
    }
}
