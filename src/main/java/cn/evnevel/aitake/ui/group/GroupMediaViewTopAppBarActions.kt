package cn.evnevel.aitake.ui.group

import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton

class GroupMediaViewTopAppBarActions(
    private val effectiveEditMode: Boolean,
    private val viewModel: GroupMediaViewModel,
    private val showSelection: Boolean,
    private val mediaList: androidx.compose.runtime.State<List<cn.evnevel.aitake.data.model.HomeMediaItem>>,
    private val selectedIds: androidx.compose.runtime.State<Set<String>>,
    private val editMode: androidx.compose.runtime.State<Boolean>,
    private val showUploadChoice: androidx.compose.runtime.MutableState<Boolean>,
    private val showPickerUpload: androidx.compose.runtime.MutableState<Boolean>,
    private val showFilterSheet: androidx.compose.runtime.MutableState<Boolean>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope) {
        // Browse actions (view mode, sort, upload, filter) are hidden in edit mode.
        if (!effectiveEditMode) {
            val dateMode = viewModel.viewMode == cn.evnevel.aitake.ui.media.MediaListViewMode.DATE
            // Each view or sort change reloads with loadMedia(true) right after, so the new
            // setting takes effect at once.
            IconButton(onClick = {
                viewModel.viewMode = if (dateMode) cn.evnevel.aitake.ui.media.MediaListViewMode.COMPACT else cn.evnevel.aitake.ui.media.MediaListViewMode.DATE
                viewModel.loadMedia(true)
            }) { GroupMediaViewDateModeIcon(dateMode)() }
            IconButton(onClick = {
                viewModel.sortOrder = if (viewModel.sortOrder == "desc") "asc" else "desc"
                viewModel.loadMedia(true)
            }) { GroupMediaViewSortIcon(viewModel)() }
            // Upload is offered only for a positive groupId. With an albumId a choice dialog
            // opens, otherwise the picker opens directly.
            if (viewModel.groupId > 0) {
                IconButton(onClick = {
                    if (viewModel.albumId != null) showUploadChoice.value = true else showPickerUpload.value = true
                }) { GroupMediaViewUploadIcon() }
            }
            IconButton(onClick = { showFilterSheet.value = true }) { GroupMediaViewFilterIcon() }
        }
        // Select-all appears only in edit mode, while the edit toggle below shows whenever
        // selection is allowed.
        if (showSelection && effectiveEditMode) {
            TextButton(onClick = {
                // Clear the selection when everything is selected, otherwise select the rest
                val allIds = mediaList.value.map { it.id }.toSet()
                if (allIds.isNotEmpty() && selectedIds.value.containsAll(allIds)) {
                    // Each branch passes only ids not yet in the wanted state, so no toggle undoes
                    // one. Selected ids outside this list are left alone.
                    allIds.forEach { id -> if (id in selectedIds.value) viewModel.toggleSelection(id) }
                } else {
                    allIds.forEach { id -> if (id !in selectedIds.value) viewModel.toggleSelection(id) }
                }
            }) { GroupMediaViewSelectAllLabel(mediaList, selectedIds)(this) }
        }
        if (showSelection) {
            TextButton(onClick = { viewModel.setEditMode(!editMode.value) }) {
                GroupMediaViewEditLabel(editMode)(this)
            }
        }
    }
}
