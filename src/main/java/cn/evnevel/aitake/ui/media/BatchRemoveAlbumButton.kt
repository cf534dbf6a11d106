/*
 * Renders a text button that, when tapped, launches a coroutine in the caller's scope asking the
 * API to take the given media file ids out of one album, then reports the outcome through the
 * caller's callback or alert state.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.RemoveFromAlbumRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BatchRemoveAlbumButton(
    scope: CoroutineScope,
    ids: List<Int>,
    aid: Int,
    onSuccess: () -> Unit,
    pendingRemoveAlbum: MutableState<Pair<Int, String>?>,
    showAlert: MutableState<String?>
) {
    TextButton(onClick = {
        scope.launch {
            try {
                val resp = ApiClient.rogApi.removeFromAlbum(
                    RemoveFromAlbumRequest(albumId = aid, mediaFileIds = ids)
                )
                // Only an explicit true counts as success; false or null data falls through to the
                // alert.
                if (resp.data == true) {
                    onSuccess()
                    // The pending album pair is cleared only after onSuccess runs, so on any
                    // failure it keeps its value.
                    pendingRemoveAlbum.value = null
                } else {
                    showAlert.value = "移出失败"
                }
            } catch (e: Exception) {
                // A thrown error shows the same alert text as a rejected request.
                showAlert.value = "移出失败"
            }
        }
    }) { Text("移出") }
}
