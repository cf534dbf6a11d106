/*
 * Sends a request to create a share from a whole album. On success it passes the result to
 * onCreated and then calls onDismiss; on failure it writes a message into the error state. The
 * creating flag is reset to false after success, a server failure or a caught Exception, so
 * callers set it to true before calling and use it to drive the button spinner.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaShareCreateByAlbumRequest

suspend fun albumShareCreate(
    albumId: Int,
    onCreated: (shareId: Int, token: String, shareUrl: String, mediaCount: Int) -> Unit,
    mediaCount: Int,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    description: MutableState<String>,
    permission: MutableState<String>,
    error: MutableState<String>,
    creating: MutableState<Boolean>
) {
    try {
        val resp = ApiClient.mediaShareApi.createShareByAlbum(
            MediaShareCreateByAlbumRequest(
                albumId = albumId,
                name = name.value.takeIf { it.isNotBlank() },
                description = description.value.takeIf { it.isNotBlank() },
                permission = permission.value,
                "PUBLIC"
            )
        )
        if (resp.code == 0 && resp.data != null) {
            val data = resp.data
            // Missing fields fall back to 0, an empty token and a URL built from the token, so
            // onCreated gets non-null values; for example, a null shareUrl with token "abc" gives
            // a fallback URL ending in "token=abc".
            val shareId = data.shareId ?: 0
            val shareToken = data.shareToken ?: ""
            val shareUrl = data.shareUrl ?: "https://share-host.example/share?token=$shareToken"
            // onCreated runs before onDismiss, so the result is delivered first.
            onCreated(shareId, shareToken, shareUrl, mediaCount)
            onDismiss()
        } else {
            error.value = resp.msg ?: "创建失败"
        }
    } catch (e: Exception) {
        // Exceptions from the call become an error message instead of propagating.
        error.value = "创建失败: ${e.message}"
    }
    creating.value = false
}
