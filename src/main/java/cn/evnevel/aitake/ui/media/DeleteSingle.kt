/*
 * Deletes one media file through the same comma-list endpoint used for batches, sending a single
 * id.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.HomeMediaItem

suspend fun MediaListViewModel.deleteSingle(id: Int, media: HomeMediaItem, onSuccess: () -> Unit) {
    try {
        val result = ApiClient.rogApi.deleteMediaFileList(id.toString())
        if (result.data == true) {
            // Edit mode is left unchanged here, unlike the batch path.
            removeFromState(setOf(media.id))
            onSuccess()
        } else {
            _alertMessage.value = "删除失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "删除失败: ${e.message}"
    }
}
