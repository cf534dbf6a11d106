/*
 * Changes one member's role on the server, sending the role string unchanged. On success it shows
 * a confirmation, runs the callback and reloads groups.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.UpdateMemberRequest

/** 更新成员角色 */
internal suspend fun GroupListViewModel.updateMemberRole(memberId: Int, role: String, onSuccess: () -> Unit) {
    try {
        val result = ApiClient.groupApi.updateMember(
            UpdateMemberRequest(id = memberId, role = role)
        )
        // Only an explicit true is success; false or null data shows the server message instead.
        if (result.data == true) {
            _alertMessage.value = "已更新"
            onSuccess()
            loadGroups()
        } else {
            _alertMessage.value = result.msg ?: "更新失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "更新失败: ${e.message}"
    }
}
