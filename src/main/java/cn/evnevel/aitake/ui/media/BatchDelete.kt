/*
 * Sends a batch delete to the server and, on success, drops the current selection from list state
 * and leaves edit mode.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient

suspend fun MediaListViewModel.batchDelete(ids: List<Int>, onSuccess: () -> Unit) {
    try {
        // Ids [3, 7] go out as "3,7".
        val result = ApiClient.rogApi.deleteMediaFileList(ids.joinToString(","))
        if (result.data == true) {
            removeFromState(_selectedIds.value)
            setEditMode(false)
            onSuccess()
        } else {
            _alertMessage.value = "删除失败，请稍后重试"
        }
    } catch (e: Exception) {
        _alertMessage.value = "删除失败: ${e.message}"
    }
}
