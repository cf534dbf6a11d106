/*
 * Flips one media item's star on the server, choosing the call from the passed media snapshot. On
 * a true response it stores the opposite of that snapshot's flag in _mediaList and calls
 * onSuccess.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.AddRemoveStarRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.HomeMediaItem
import kotlinx.coroutines.flow.update

internal suspend fun MediaListViewModel.sendToggleStar(media: HomeMediaItem, id: Int, onSuccess: () -> Unit) {
    try {
        // A starred item (true) sends removeStar and an unstarred one sends addStar.
        val result = if (media.starred) {
            ApiClient.rogApi.removeStar(
                AddRemoveStarRequest(listOf(id))
            )
        } else {
            ApiClient.rogApi.addStar(
                AddRemoveStarRequest(listOf(id))
            )
        }
        if (result.data == true) {
            // The new value is !media.starred from the argument, not the negation of the list
            // entry m. If the list already changed, the stored value follows the snapshot.
            _mediaList.update { list ->
                list.map { m -> if (m.id == media.id) m.copy(starred = !media.starred) else m }
            }
            onSuccess()
        } else {
            _alertMessage.value = "操作失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "操作失败: ${e.message}"
    }
}
