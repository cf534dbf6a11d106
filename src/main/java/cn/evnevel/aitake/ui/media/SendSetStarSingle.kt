/*
 * Moves one media item to a given starred state on the server. It then mirrors that state into
 * _mediaList only when the response data is true.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.AddRemoveStarRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.HomeMediaItem
import kotlinx.coroutines.flow.update

internal suspend fun MediaListViewModel.sendSetStarSingle(starred: Boolean, id: Int, onSuccess: () -> Unit, media: HomeMediaItem) {
    try {
        // starred is the target state, not the current one: true calls addStar and false calls
        // removeStar, each with a one-element id list.
        val result = if (starred) {
            ApiClient.rogApi.addStar(
                AddRemoveStarRequest(listOf(id))
            )
        } else {
            ApiClient.rogApi.removeStar(
                AddRemoveStarRequest(listOf(id))
            )
        }
        if (result.data == true) {
            _mediaList.update { it.map { m -> if (m.id == media.id) m.copy(starred = starred) else m } }
            onSuccess()
        } else {
            // Null or false data gives the plain message, with no exception text.
            _alertMessage.value = "操作失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "操作失败: ${e.message}"
    }
}
