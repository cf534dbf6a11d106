/*
 * Renders the trailing actions of the media list's top bar and picks one of two layouts from
 * editMode. Outside edit mode, the buttons either write the view mode and sort order straight into
 * the view model and then call loadMedia(true), or set one of the caller-owned flags for picker
 * upload, upload choice or the filter sheet. Edit mode shows a select-all toggle, driven by the
 * selectedIds and mediaList states, and a done button. The two modes are switched only through
 * viewModel.setEditMode.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.North
import androidx.compose.material.icons.filled.South
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

// Top app bar actions: toolbar icons in normal mode, select-all / done in edit mode.
@Composable
internal fun RowScope.MediaListTopBarActions(
    viewModel: MediaListViewModel,
    editMode: Boolean,
    listMode: MediaListMode,
    albumId: Int?,
    selectedIds: State<Set<String>>,
    mediaList: State<List<HomeMediaItem>>,
    showPickerUpload: MutableState<Boolean>,
    showUploadChoice: MutableState<Boolean>,
    showFilterSheet: MutableState<Boolean>,
) {
    // Normal mode shows the toolbar icons followed by the button that enters edit mode.
    if (!editMode) {
        Row(
            modifier = Modifier.padding(end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The view switch and upload buttons appear only for MediaListMode.ALL. Sort, filter
            // and edit appear in every list mode.
            if (listMode == MediaListMode.ALL) {
                // This value is read once per composition, and both the click handler and the icon
                // use it. In DATE mode the button shows the list icon and switches to COMPACT. Any
                // other mode shows the calendar icon and switches to DATE.
                val isDateMode = viewModel.viewMode == MediaListViewMode.DATE
                IconButton(
                    onClick = {
                        viewModel.viewMode = if (isDateMode) MediaListViewMode.COMPACT else MediaListViewMode.DATE
                        viewModel.loadMedia(true)
                    },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        imageVector = if (isDateMode) Icons.AutoMirrored.Filled.ViewList else Icons.Filled.CalendarMonth,
                        contentDescription = "切换视图",
                        tint = aitakeTextPrimary,
                        modifier = Modifier.size(24.dp)
                    )
                }
                // With a null albumId the picker upload flag is set. With any album id the
                // upload-choice flag is set instead.
                IconButton(
                    onClick = {
                        if (albumId == null) showPickerUpload.value = true else showUploadChoice.value = true
                    },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.CloudUpload,
                        contentDescription = "上传到云端",
                        tint = aitakeTextPrimary,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            // "desc" becomes "asc", and every other value becomes "desc". loadMedia(true) is then
            // called, as for the view switch.
            IconButton(
                onClick = {
                    viewModel.sortOrder = if (viewModel.sortOrder == "desc") "asc" else "desc"
                    viewModel.loadMedia(true)
                },
                modifier = Modifier.size(40.dp)
            ) {
                // The South arrow marks "desc" and the North arrow marks any other order. The
                // content description uses the same test.
                Icon(
                    imageVector = if (viewModel.sortOrder == "desc") Icons.Filled.South else Icons.Filled.North,
                    contentDescription = "排序：${if (viewModel.sortOrder == "desc") "降序" else "升序"}",
                    tint = aitakeTextPrimary,
                    modifier = Modifier.size(24.dp)
                )
            }
            // This only raises the flag; the caller decides how the sheet is shown.
            IconButton(
                onClick = { showFilterSheet.value = true },
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.FilterAlt,
                    contentDescription = "筛选",
                    tint = aitakeTextPrimary,
                    modifier = Modifier.size(24.dp)
                )
            }
            TextButton(
                onClick = { viewModel.setEditMode(true) },
                modifier = Modifier.height(40.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text("编辑", color = aitakeTextPrimary)
            }
        }
    } else {
        // The toggle compares counts only. When the selected count equals the list size, the
        // selection is cleared. Otherwise every id in mediaList is selected. With an empty list
        // the counts are 0 and 0, so a click clears an already empty selection.
        TextButton(
            onClick = {
                if (selectedIds.value.size == mediaList.value.size) {
                    viewModel.setSelectedIds(emptySet())
                } else {
                    viewModel.setSelectedIds(mediaList.value.map { it.id }.toSet())
                }
            }
        ) {
            // The isNotEmpty check keeps the select-all label on an empty list, even though the
            // two counts match there.
            Text(
                text = if (selectedIds.value.size == mediaList.value.size && mediaList.value.isNotEmpty()) "取消全选" else "全选",
                color = aitakeTextPrimary
            )
        }
        // This leaves edit mode through the view model; the selection is not changed here.
        TextButton(onClick = { viewModel.setEditMode(false) }) {
            Text("完成", color = aitakeTextPrimary)
        }
    }
}
