package cn.evnevel.aitake.ui.media

import androidx.compose.runtime.MutableState

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyMediaRequest
import cn.evnevel.aitake.data.api.MediaFileDetailDto

import kotlinx.coroutines.CoroutineScope

/**
 * Copies [mediaId] into each selected album. When every copy succeeds, refreshes
 * the detail, calls [onSuccess] and closes the add-album sheet; otherwise stops at
 * the first failure and leaves the sheet open with the error shown in the alert.
 */
internal suspend fun mediaManageAddToAlbums(
    mediaId: Int,
    onSuccess: () -> Unit,
    selectedAlbumIds: MutableState<Set<Int>>,
    alertMsg: MutableState<String?>,
    scope: CoroutineScope,
    detail: MutableState<MediaFileDetailDto?>,
    showAddAlbum: MutableState<Boolean>,
) {
    var allOk = true
    // Copies run one album at a time; on the first failure the loop stops, and albums already
    // handled keep their copy.
    for (albumId in selectedAlbumIds.value) {
        try {
            val resp = ApiClient.rogApi.copyMediaFiles(
                CopyMediaRequest(0, listOf(mediaId), albumId)
            )
            if (resp.data != true) {
                alertMsg.value = resp.msg ?: "添加失败"
                allOk = false
                break
            }
        } catch (e: Exception) {
            alertMsg.value = "添加失败: ${e.message}"
            allOk = false
            break
        }
    }
    // An empty selection leaves allOk true but copies nothing, so the sheet stays open and
    // onSuccess is not called.
    if (allOk && selectedAlbumIds.value.isNotEmpty()) {
        refreshDetail(scope, mediaId, detail)
        onSuccess()
        showAddAlbum.value = false
    }
}
