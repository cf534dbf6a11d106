/*
 * Shows a text button whose tap launches a coroutine on the given scope that asks the server to
 * remove one media item from one album, reloads detail on success and then clears the pending
 * album.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileAlbumInfoDto
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.RemoveFromAlbumRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 确认将当前媒体从相册中移除：仅在成功时刷新 detail；
 * 失败不给 UI 反馈，最后清除待移除的相册。
 */
@Composable
internal fun MediaDetailSheetButton(
    scope: CoroutineScope,
    albumId: Int?,
    mediaId: Int,
    detail: MutableState<MediaFileDetailDto?>,
    pendingRemoveAlbum: MutableState<MediaFileAlbumInfoDto?>,
) {
    TextButton(onClick = {
        scope.launch {
            try {
                val res = ApiClient.rogApi.removeFromAlbum(
                    RemoveFromAlbumRequest(albumId, listOf(mediaId))
                )
                // Any data other than true, including null, is treated as failure and leaves
                // detail untouched.
                if (res.data == true) refreshDetail(scope, mediaId, detail)
            } catch (_: Exception) {}
            // Placed after the catch, so it runs whether the call succeeded, returned false or
            // threw.
            pendingRemoveAlbum.value = null
        }
    }) { Text("从相册中移除") }
}
