/*
 * Asks the server to set or clear the private flag on several media ids. Only a response whose
 * data is true removes the currently selected items from state, leaves edit mode and calls
 * onSuccess. Any other result or thrown exception only sets _alertMessage.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.SetPrivateRequest

internal suspend fun MediaListViewModel.sendSetPrivate(ids: List<Int>, isPrivate: Int, onSuccess: () -> Unit) {
    try {
        val result = ApiClient.rogApi.setPrivate(
            SetPrivateRequest(ids, isPrivate)
        )
        if (result.data == true) {
            removeFromState(_selectedIds.value)
            setEditMode(false)
            onSuccess()
        } else {
            // A null or false data lands here; isPrivate 1 picks the first message and any other
            // value picks the second.
            _alertMessage.value = if (isPrivate == 1) "设为隐私失败" else "取消隐私失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "操作失败: ${e.message}"
    }
}
