/*
 * Sends the media file ids and tag ids in one add-tag request and reports any failure through the
 * view model's alert message.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest

internal suspend fun addTags(mediaFileIds: List<Int>, tagIds: List<Int>, onSuccess: () -> Unit, viewModel: MediaListViewModel) {
    try {
        val api = ApiClient.rogApi
        val resp = api.addTag(MediaFileTagUpdateRequest(mediaFileIds, tagIds))
        // Null data counts as failure too; the server's own message is shown when it has one.
        if (resp.data == true) {
            onSuccess()
        } else viewModel._alertMessage.value = resp.msg ?: "添加标签失败"
    } catch (e: Exception) { viewModel._alertMessage.value = "添加标签失败: ${e.message}" }
}
