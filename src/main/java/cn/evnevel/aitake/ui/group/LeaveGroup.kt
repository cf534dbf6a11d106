/*
 * Leaves a group through the group API, then runs onSuccess and reloads the groups, or sets an
 * alert on failure.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient

suspend fun leaveGroup(
    groupId: Int,
    onSuccess: () -> Unit,
    viewModel: GroupListViewModel
) {
    try {
        val result = ApiClient.groupApi.leaveGroup(groupId)
        // Only data equal to true counts as success, and code is ignored.
        if (result.data == true) {
            onSuccess()
            viewModel.loadGroups()
        } else {
            viewModel._alertMessage.value = result.msg ?: "退出失败"
        }
    } catch (e: Exception) {
        viewModel._alertMessage.value = "退出失败: ${e.message}"
    }
}
