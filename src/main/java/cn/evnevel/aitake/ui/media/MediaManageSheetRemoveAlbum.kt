/*
 * Wraps one album removal as a suspend call for the caller to run inside its own coroutine. The
 * constructor captures the ids, callback and state holders. invoke sends the request, calls
 * refreshDetail and then onSuccess on a true result, and finally clears the pending album.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileAlbumInfoDto
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.RemoveFromAlbumRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 将当前媒体从相册移除：仅在 data==true 时刷新 detail 并回调 onSuccess。
 *  失败静默，最后清除待移除的相册。 */
internal class MediaManageSheetRemoveAlbum(
    private val albumId: Int?,
    private val mediaId: Int,
    private val onSuccess: () -> Unit,
    private val scope: CoroutineScope,
    private val detail: MutableState<MediaFileDetailDto?>,
    private val pendingRemoveAlbum: MutableState<MediaFileAlbumInfoDto?>,
) {
    /**
     * Not marked operator, so it must be called by name, and it suspends on the request instead of
     * launching its own coroutine.
     */
    suspend fun invoke() {
        try {
            val res = ApiClient.rogApi.removeFromAlbum(
                RemoveFromAlbumRequest(albumId, listOf(mediaId))
            )
            if (res.data == true) {
                refreshDetail(scope, mediaId, detail)
                onSuccess()
            }
        } catch (_: Exception) {}
        pendingRemoveAlbum.value = null
    }
}
