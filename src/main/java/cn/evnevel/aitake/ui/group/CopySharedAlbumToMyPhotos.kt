/*
 * Copies one shared group album into the user's photos through the group API, and reports the
 * outcome as an alert message.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyAlbumRequest

suspend fun copySharedAlbumToMyPhotos(
    groupId: Int,
    albumId: Int,
    tagIds: List<Int>,
    viewModel: GroupListViewModel,
    onSuccess: () -> Unit
) {
    try {
        val result = ApiClient.groupApi.copyAlbum(
            CopyAlbumRequest(
                groupId.toLong(),
                albumId.toLong(),
                tagIds.takeIf { it.isNotEmpty() }?.map { it.toLong() }
            )
        )
        if (result.code == 0 && result.data == true) {
            viewModel._alertMessage.value = "复制完成"
            onSuccess()
            // The previews refresh only after onSuccess has run.
            viewModel.refreshPreviews()
        } else {
            viewModel._alertMessage.value = result.msg ?: "复制失败"
        }
    } catch (e: Exception) {
        viewModel._alertMessage.value = "复制失败: ${e.message}"
    }
}
