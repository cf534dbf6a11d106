/*
 * Deletes a group by id, then runs onSuccess and reloads the groups, or sets an alert on failure.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient

suspend fun deleteGroup(
    id: Int,
    onSuccess: () -> Unit,
    viewModel: GroupListViewModel
) {
    try {
        val result = ApiClient.groupApi.deleteGroup(id)
        // Unlike createGroup, only data being true counts as success, and code is not checked.
        if (result.data == true) {
            onSuccess()
            viewModel.loadGroups()
        } else {
            viewModel._alertMessage.value = result.msg ?: "删除失败"
        }
    } catch (e: Exception) {
        viewModel._alertMessage.value = "删除失败: ${e.message}"
    }
}
