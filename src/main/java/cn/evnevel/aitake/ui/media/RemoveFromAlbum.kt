/*
 * Sends album-removal requests for media files and applies the result: one helper refreshes a
 * single file's detail and clears its pending removal, while a list view model extension updates
 * list state or sets an alert message.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.runtime.MutableState

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileAlbumInfoDto
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.RemoveFromAlbumRequest

import kotlinx.coroutines.CoroutineScope

/**
 * The pending removal is cleared after the request whether it succeeded, returned false or threw.
 */
internal suspend fun removeFromAlbum(
    albumId: Int?,
    mediaId: Int,
    scope: CoroutineScope,
    detail: MutableState<MediaFileDetailDto?>,
    pendingRemoveAlbum: MutableState<MediaFileAlbumInfoDto?>
) {
    try {
        val result = ApiClient.rogApi.removeFromAlbum(
            RemoveFromAlbumRequest(
                albumId = albumId,
                mediaFileIds = listOf(mediaId)
            )
        )
        // Only data equal to true counts as success; null or false skips the refresh.
        if (result.data == true) {
            refreshDetail(scope, mediaId, detail)
        }
    } catch (e: Exception) {
        // Failures are ignored; the pending removal is cleared below either way.
    }
    pendingRemoveAlbum.value = null
}

suspend fun MediaListViewModel.removeFromAlbum(aid: Int, ids: List<Int>, onSuccess: () -> Unit) {
    try {
        val result = ApiClient.rogApi.removeFromAlbum(RemoveFromAlbumRequest(aid, ids))
        if (result.data == true) {
            removeFromState(_selectedIds.value)
            setEditMode(false)
            onSuccess()
        } else {
            _alertMessage.value = "相册移除失败，请稍后重试"
        }
    } catch (e: Exception) {
        _alertMessage.value = "相册移除失败: ${e.message}"
    }
}
