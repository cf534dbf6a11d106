/*
 * Removes tags from media files on the server; list state changes only when the current tag filter
 * is among the removed tags, then onSuccess runs.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest

suspend fun MediaListViewModel.sendRemoveTags(mediaFileIds: List<Int>, tagIds: List<Int>, onSuccess: () -> Unit) {
    try {
        val result = ApiClient.rogApi.removeTag(MediaFileTagUpdateRequest(mediaFileIds, tagIds))
        if (result.data == true) {
            // If removing tags affects current tag-filtered view, remove from state
            if (tagId != null && tagIds.contains(tagId)) {
                // Int ids become strings so they match the set type removeFromState takes.
                removeFromState(mediaFileIds.map { it.toString() }.toSet())
            }
            onSuccess()
        } else {
            _alertMessage.value = result.msg ?: "移除标签失败"
        }
    } catch (e: Exception) {
        _alertMessage.value = "移除标签失败: ${e.message}"
    }
}
