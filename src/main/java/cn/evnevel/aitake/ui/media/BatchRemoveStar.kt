/*
 * Unstars several media files on the server and, on success, drops the current selection from list
 * state and exits edit mode.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.AddRemoveStarRequest
import cn.evnevel.aitake.data.api.ApiClient

suspend fun MediaListViewModel.batchRemoveStar(ids: List<Int>, onSuccess: () -> Unit) {
    try {
        val result = ApiClient.rogApi.removeStar(AddRemoveStarRequest(ids))
        // A false or null data flag is treated as failure.
        if (result.data == true) {
            removeFromState(_selectedIds.value)
            setEditMode(false)
            onSuccess()
        } else {
            _alertMessage.value = "取消收藏失败，请稍后重试"
        }
    } catch (e: Exception) {
        _alertMessage.value = "取消收藏失败: ${e.message}"
    }
}
