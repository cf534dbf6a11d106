/*
 * Removes one tag from one media file and, on success, refreshes the detail state and invokes the
 * optional callback, then clears the pending tag removal whatever the outcome.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.runtime.MutableState

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.MediaFileTagInfoDto
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest

import kotlinx.coroutines.CoroutineScope

internal suspend fun removeTagAndRefresh(
    mediaId: Int,
    tagId: Int?,
    onRemoveTagSuccess: (() -> Unit)?,
    scope: CoroutineScope,
    detail: MutableState<MediaFileDetailDto?>,
    pendingRemoveTag: MutableState<MediaFileTagInfoDto?>
) {
    try {
        val result = ApiClient.rogApi.removeTag(
            MediaFileTagUpdateRequest(
                mediaFileIds = listOf(mediaId),
                tagIds = listOf(tagId)
            )
        )
        if (result.data == true) {
            // The refresh is started before the callback, and neither runs unless data is exactly
            // true.
            refreshDetail(scope, mediaId, detail)
            onRemoveTagSuccess?.invoke()
        }
    } catch (e: Exception) {
        // Failures are ignored; the pending removal is cleared below either way.
    }
    // This is reached after a caught exception too, so the pending tag does not stay set after a
    // failure.
    pendingRemoveTag.value = null
}
