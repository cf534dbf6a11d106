/*
 * Removes one tag from one media file, then either reports success and dismisses, or writes a
 * failure message into the error state, and finally clears the removing flag.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.runtime.MutableState

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest

internal suspend fun removeSourceTag(
    mediaId: Int,
    sourceTagId: Int?,
    onRemoveTagSuccess: (() -> Unit)?,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    removingTag: MutableState<Boolean>
) {
    try {
        val result = ApiClient.rogApi.removeTag(
            MediaFileTagUpdateRequest(
                mediaFileIds = listOf(mediaId),
                tagIds = listOf(sourceTagId)
            )
        )
        if (result.data == true) {
            onRemoveTagSuccess?.invoke()
            onDismiss()
        } else {
            // When data is not true, the server msg is shown, or a default text if msg is null.
            error.value = result.msg ?: "移除标签失败"
        }
    } catch (e: Exception) {
        error.value = "移除标签失败: ${e.message}"
    }
    removingTag.value = false
}
