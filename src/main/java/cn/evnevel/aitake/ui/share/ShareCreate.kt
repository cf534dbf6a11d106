/*
 * Follows the same flow as the album variant, but for an explicit list of media ids. It builds the
 * create request, passes the returned id, token and URL to onCreated, then calls onDismiss.
 * Failures go into error, and creating is reset to false afterwards.
 */
package cn.evnevel.aitake.ui.share

import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaShareCreateRequest

suspend fun shareCreate(
    mediaIds: List<Int>,
    onCreated: (shareId: Int, token: String, shareUrl: String, mediaCount: Int) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    description: MutableState<String>,
    permission: MutableState<String>,
    error: MutableState<String>,
    creating: MutableState<Boolean>
) {
    try {
        val resp = ApiClient.mediaShareApi.createShare(
            MediaShareCreateRequest(
                mediaIds = mediaIds,
                name = name.value.takeIf { it.isNotBlank() },
                description = description.value.takeIf { it.isNotBlank() },
                permission = permission.value,
                "PUBLIC",
                null,
                null
            )
        )
        if (resp.code == 0 && resp.data != null) {
            val data = resp.data
            // 优先使用 API 返回的 shareId
            val shareId = data.shareId ?: 0
            val shareToken = data.shareToken ?: ""
            val shareUrl = data.shareUrl ?: "https://share-host.example/share?token=$shareToken"
            // The media count comes from mediaIds.size, so three ids report 3. The album variant
            // instead takes the count from its caller.
            onCreated(shareId, shareToken, shareUrl, mediaIds.size)
            onDismiss()
        } else {
            // A non-zero code and null data both end up here; a null msg falls back to a fixed
            // message.
            error.value = resp.msg ?: "创建失败"
        }
    } catch (e: Exception) {
        error.value = "创建失败: ${e.message}"
    }
    creating.value = false
}
