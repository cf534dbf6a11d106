/*
 * Saves a group's trimmed name and description, then on success runs the callback and reloads the
 * group list. Otherwise it shows the server message or the exception text.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.UpdateGroupRequest

/** 更新组名称和描述 */
internal suspend fun GroupListViewModel.updateGroup(
    id: Int,
    name: String,
    description: String?,
    onSuccess: () -> Unit
) {
    try {
        val result = ApiClient.groupApi.updateGroup(
            UpdateGroupRequest(id = id, name = name.trim(), description = description?.trim()?.ifBlank { null })
        )
        if (result.data == true) {
            onSuccess()
            loadGroups()
        } else {
            _alertMessage.value = result.msg ?: "保存失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "保存失败: ${e.message}"
    }
}
