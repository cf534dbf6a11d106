/*
 * Creates a group through the group API. On success it runs onSuccess and reloads the group list,
 * and any failure shows up as an alert message.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CreateGroupRequest

suspend fun createGroup(
    name: String,
    description: String?,
    onSuccess: () -> Unit,
    viewModel: GroupListViewModel
) {
    try {
        val result = ApiClient.groupApi.createGroup(
            CreateGroupRequest(name.trim(), description?.trim()?.ifBlank { null })
        )
        if (result.code == 0) {
            onSuccess()
            viewModel.loadGroups()
        } else {
            viewModel._alertMessage.value = result.msg ?: "创建失败"
        }
    } catch (e: Exception) {
        viewModel._alertMessage.value = "创建失败: ${e.message}"
    }
}
