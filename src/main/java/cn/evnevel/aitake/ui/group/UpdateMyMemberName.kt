/*
 * Sends the trimmed nickname to the API and reports the outcome through the model's alert message.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.UpdateMyMemberNameRequest

/** 更新当前登录用户在群内的成员昵称。 */
suspend fun updateMyMemberName(
    groupId: Int,
    memberName: String,
    model: GroupListViewModel,
    onSuccess: () -> Unit,
) {
    try {
        val result = ApiClient.rogApi.updateMyMemberName(
            UpdateMyMemberNameRequest(groupId = groupId, memberName = memberName.trim()),
        )
        // Only an explicit true counts as success, so false or null data goes to the failure
        // branch.
        if (result.data == true) {
            model._alertMessage.value = "已更新昵称"
            onSuccess()
            // The groups reload after onSuccess runs, so the list picks up the new name.
            model.loadGroups()
        } else {
            model._alertMessage.value = result.msg ?: "更新失败"
        }
    } catch (e: Exception) {
        model._alertMessage.value = "更新失败: ${e.message}"
    }
}
