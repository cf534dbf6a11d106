/*
 * Sets or clears the private flag on one media item through the server. Only when the response
 * data is true does it rewrite that item in _mediaList and call onSuccess; otherwise it sets
 * _alertMessage.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.SetPrivateRequest
import cn.evnevel.aitake.data.model.HomeMediaItem
import kotlinx.coroutines.flow.update

internal suspend fun MediaListViewModel.sendSetPrivateSingle(id: Int, isPrivate: Int, onSuccess: () -> Unit, media: HomeMediaItem) {
    try {
        val result = ApiClient.rogApi.setPrivate(
            SetPrivateRequest(listOf(id), isPrivate)
        )
        if (result.data == true) {
            // The whole list is swapped through update. The item is matched by media.id even
            // though the request sent id, and only isPrivate changes on it.
            _mediaList.update { it.map { m -> if (m.id == media.id) m.copy(isPrivate = isPrivate) else m } }
            onSuccess()
        } else {
            _alertMessage.value = if (isPrivate == 1) "设为隐私失败" else "取消隐私失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "操作失败: ${e.message}"
    }
}
