/*
 * Asks the group API to copy all of a group's albums into the user's own albums, and reports the
 * outcome through the view model's alert message.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyGroupAlbumsRequest

suspend fun copyAllAlbumsToMyAlbums(
    groupId: Int,
    viewModel: GroupListViewModel,
    onSuccess: () -> Unit
) {
    try {
        val result = ApiClient.groupApi.copyGroupAlbumsToMyAlbums(CopyGroupAlbumsRequest(groupId.toLong()))
        // Success needs both code 0 and data exactly true, so a null data counts as failure.
        if (result.code == 0 && result.data == true) {
            viewModel._alertMessage.value = "复制完成"
            onSuccess()
        } else {
            viewModel._alertMessage.value = result.msg ?: "复制失败"
        }
    } catch (e: Exception) {
        viewModel._alertMessage.value = "复制失败: ${e.message}"
    }
}
