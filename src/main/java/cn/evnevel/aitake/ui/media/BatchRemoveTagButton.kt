/*
 * Renders a text button that hands removal of one tag from the given media ids to the view model.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun BatchRemoveTagButton(
    viewModel: MediaListViewModel,
    ids: List<Int>,
    tagId: Int,
    onSuccess: () -> Unit,
    pendingRemoveTag: MutableState<Pair<Int, String>?>
) {
    TextButton(onClick = {
        viewModel.removeTags(ids, listOf(tagId)) {
            onSuccess()
            pendingRemoveTag.value = null
        }
    }) { Text("移除") }
}
