/*
 * Renders one duplicate group in a lazy list. It looks up the group by index and reads that
 * group's selected item ids from the shared map. It then hands DuplicateGroupCard a toggle
 * callback that goes to the view model and a preview callback that writes shared state.
 */
package cn.evnevel.aitake.ui.duplicate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.evnevel.aitake.data.model.HomeDuplicateGroup

@Composable
internal fun LazyItemScope.DuplicateItemContent(
    index: Int,
    items: List<HomeDuplicateGroup>,
    viewModel: DuplicateCleanViewModel,
    selectedMap: State<Map<Int, List<Int>>>,
    previewGroup: MutableState<HomeDuplicateGroup?>,
    previewIndex: MutableState<Int>,
) {
    val group = items[index]
    // A group with no entry in the map shows no items selected.
    val selected = selectedMap.value[group.groupId] ?: emptyList()
    val onToggle = remember(viewModel, group) {
        { itemId: Int -> viewModel.toggleSelection(group.groupId, itemId) }
    }
    // The callback captures the preview holders, so a tap stores this group and the tapped index
    // in state the caller also reads.
    val onPreview = remember(group) {
        { idx: Int ->
            previewGroup.value = group
            previewIndex.value = idx
        }
    }
    DuplicateGroupCard(
        group,
        selected,
        onToggle,
        onPreview,
    )
}
