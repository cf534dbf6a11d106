/*
 * Unlinks one album from a group on the server, keeping the album itself. On success it runs the
 * callback and reloads previews; otherwise it shows the server message or the exception text.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.AlbumGroupRemoveRequest
import cn.evnevel.aitake.data.api.ApiClient

/** 移除专辑关系（不删除图库专辑，仅解除关联） */
internal suspend fun GroupListViewModel.removeAlbumFromGroup(groupId: Int, albumId: Int, onSuccess: () -> Unit) {
    try {
        val request = AlbumGroupRemoveRequest(groupId = groupId, objectType = "ALBUM", objectIds = listOf(albumId))
        val result = ApiClient.groupApi.removeFromGroup(request)
        // Only an explicit true counts as success; false or null data goes to the alert.
        if (result.data == true) {
            onSuccess()
            refreshPreviews()
        } else {
            _alertMessage.value = result.msg ?: "移除失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "移除失败: ${e.message}"
    }
}
