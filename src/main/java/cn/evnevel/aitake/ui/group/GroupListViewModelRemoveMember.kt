/*
 * Deletes a membership on the server. On success it shows a confirmation, runs the callback, then
 * reloads all groups; otherwise it shows the error.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient

/** 移除成员 */
internal suspend fun GroupListViewModel.removeMember(memberId: Int, onSuccess: () -> Unit) {
    try {
        val result = ApiClient.groupApi.removeMember(memberId)
        if (result.data == true) {
            _alertMessage.value = "已移除"
            onSuccess()
            loadGroups()
        } else {
            _alertMessage.value = result.msg ?: "移除失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "移除失败: ${e.message}"
    }
}
