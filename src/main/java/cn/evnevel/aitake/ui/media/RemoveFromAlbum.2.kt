package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.RemoveFromAlbumRequest

suspend fun MediaListViewModel.removeFromAlbum(aid: Int, ids: List<Int>, onSuccess: () -> Unit) {
    try {
        val result = ApiClient.rogApi.removeFromAlbum(RemoveFromAlbumRequest(aid, ids))
        // Only a true data field is success; null or false shows the retry alert and leaves state
        // unchanged.
        if (result.data == true) {
            removeFromState(_selectedIds.value)
            setEditMode(false)
            onSuccess()
        } else {
            _alertMessage.value = "相册移除失败，请稍后重试"
        }
    } catch (e: Exception) {
        _alertMessage.value = "相册移除失败: ${e.message}"
    }
}
