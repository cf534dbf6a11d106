/*
 * Takes one media file out of album aid on the server, then drops that item from list state and
 * calls onSuccess.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.RemoveFromAlbumRequest
import cn.evnevel.aitake.data.model.HomeMediaItem

suspend fun MediaListViewModel.removeFromAlbumSingle(
    aid: Int, id: Int, media: HomeMediaItem, onSuccess: () -> Unit
) {
    try {
        // The request takes a list, so the single id is wrapped in one.
        val result = ApiClient.rogApi.removeFromAlbum(RemoveFromAlbumRequest(aid, listOf(id)))
        if (result.data == true) {
            removeFromState(setOf(media.id))
            onSuccess()
        } else {
            _alertMessage.value = "相册移除失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "相册移除失败: ${e.message}"
    }
}
