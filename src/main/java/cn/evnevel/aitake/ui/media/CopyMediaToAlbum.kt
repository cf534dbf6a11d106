/*
 * Sends one copy request for the given media ids to the target album, then runs the success and
 * dismiss callbacks or writes an error message into the alert state.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.runtime.MutableState

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyMediaRequest

internal suspend fun copyMediaToAlbum(
    ids: List<Int>,
    targetAlbumId: Int,
    onSuccess: () -> Unit,
    onDismissDialog: () -> Unit,
    alertMessageState: MutableState<String?>,
    isSubmittingState: MutableState<Boolean>,
) {
    try {
        val response = ApiClient.rogApi.copyMediaFiles(
            body = CopyMediaRequest(
                sourceAlbumId = 0,
                mediaFileIds = ids,
                targetAlbumId = targetAlbumId
            )
        )
        if (response.code == 0) {
            onSuccess()
            onDismissDialog()
        } else {
            alertMessageState.value = response.msg ?: "添加失败"
        }
    } catch (e: Exception) {
        alertMessageState.value = "添加失败: ${e.message}"
    } finally {
        // Runs on success, error code and thrown exception alike, so the submitting flag is always
        // cleared.
        isSubmittingState.value = false
    }
}
