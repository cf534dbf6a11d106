/*
 * Renders three controls that act only by writing into MutableState holders supplied by the
 * caller: one toggles the list view mode, one selects or clears all listed items, and one opens
 * the filter sheet. The select-all flag decides which way the middle button goes, and every press
 * that finds a non-empty list flips it.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.model.HomeMediaItem

internal class ActionsRowContent(
    private val viewMode: MutableState<MediaListViewMode>,
    private val mediaList: MutableState<List<HomeMediaItem>>,
    private val isSelectAllMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val showFilterSheet: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Any mode other than DATE switches to DATE, and DATE switches to COMPACT.
        IconButton(onClick = { viewMode.value = if (viewMode.value == MediaListViewMode.DATE) MediaListViewMode.COMPACT else MediaListViewMode.DATE }) { ViewModeIcon(viewMode.value == MediaListViewMode.DATE).invoke() }
        // With an empty list, a press changes neither the selection nor the flag.
        TextButton(onClick = {
            if (mediaList.value.isEmpty()) return@TextButton
            if (isSelectAllMode.value) {
                val all = mediaList.value.map { it.id }.toSet()
                // Clears the listed ids; selected ids not in the list stay. List {a,b,c} with {a,b}
                // selected gives {}.
                selectedIds.value = selectedIds.value - all
                isSelectAllMode.value = false
            } else {
                selectedIds.value = mediaList.value.map { it.id }.toSet()
                isSelectAllMode.value = true
            }
        }) { SelectAllLabel(isSelectAllMode) }
        IconButton(onClick = { showFilterSheet.value = true }) { FilterIcon() }
    }
}
