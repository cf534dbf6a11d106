/*
 * Fetches each uploaded file by id and adds the results to the view model's state. In the
 * all-files date view they are grouped by display date and merged into the existing groups;
 * otherwise they are put at the front of the flat list. The total grows by the number of items
 * added.
 */
package cn.evnevel.aitake.ui.media

import cn.evnevel.aitake.data.LocalPhotoLoader
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.HomeMediaDateGroup
import cn.evnevel.aitake.data.toHomeMediaItem

internal suspend fun addUploadedMedia(ids: List<Int>, viewModel: MediaListViewModel) {
    try {
        // Ids whose response has a nonzero code or null data are skipped; the rest keep their id
        // order.
        val ordered = ids.mapNotNull { mediaId ->
            ApiClient.rogApi.getMediaFile(mediaId).let { resp ->
                if (resp.code == 0) resp.data?.toHomeMediaItem() else null
            }
        }
        if (ordered.isEmpty()) return
        if (viewModel.mode == MediaListMode.ALL && viewModel.viewMode == MediaListViewMode.DATE) {
            val grouped = ordered.groupBy { item ->
                val rawMs = item.fileCreateTime ?: 0L
                // Times below 100,000,000,000 are treated as seconds, so 1,700,000,000 becomes
                // 1,700,000,000,000 ms before formatting.
                val ms = if (rawMs < 100_000_000_000) rawMs * 1000L else rawMs
                LocalPhotoLoader.formatDateDisplay(ms)
            }
            val newGroups = grouped.map { (date, items) ->
                HomeMediaDateGroup(date = date, mediaList = items.sortedWith(MediaItemCreateTimeComparator()))
            }.sortedWith(DateGroupLatestComparator())
            val merged = viewModel.mergeDateGroups(newGroups, viewModel._dateGroups.value)
            viewModel._dateGroups.value = merged
            // The flat list is rebuilt from the merged groups so that it follows the group order.
            viewModel._mediaList.value = merged.flatMap { it.mediaList }
        } else {
            viewModel._mediaList.value = ordered + viewModel._mediaList.value
        }
        viewModel._total.value = viewModel._total.value + ordered.size
    } catch (e: Exception) { viewModel._alertMessage.value = "添加失败: ${e.message}" }
}
