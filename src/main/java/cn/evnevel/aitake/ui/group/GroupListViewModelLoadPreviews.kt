/*
 * Fetches the first page of one group's albums and records, in maps keyed by groupId, the
 * previews, whether more pages exist and the current page number. Success, an error code and a
 * thrown exception each leave an entry for the group, so it never stays absent after a load.
 */
package cn.evnevel.aitake.ui.group

import cn.evnevel.aitake.data.api.ApiClient
import kotlinx.coroutines.flow.update

internal suspend fun GroupListViewModel.loadPreviews(groupId: Int) {
    try {
        val result = ApiClient.groupApi.getGroupAlbumPage(groupId, 1, albumPageSize)
        if (result.code == 0 && result.data != null) {
            // A null list becomes an empty preview list.
            val previews = result.data.list?.map { dto -> dto.toAlbumPreview() } ?: emptyList()
            val total = result.data.total ?: 0
            // The update copies the map with this group's entry added, so other groups stay
            // untouched and a reload overwrites.
            _albumPreviews.update { current -> current + (groupId to previews) }
            // More pages exist only when the total exceeds one page: page size 20 with a total of
            // 25 gives true, and a total of 20 gives false.
            _albumHasMore.update { current -> current + (groupId to (total > albumPageSize)) }
            // The page counter is set only here, so the failure branches keep any earlier value.
            albumPageMap[groupId] = 1
        } else {
            _albumPreviews.update { current -> current + (groupId to emptyList()) }
            _albumHasMore.update { current -> current + (groupId to false) }
        }
    } catch (_: Exception) {
        // on failure the group shows no previews and no further pages
        _albumPreviews.update { current -> current + (groupId to emptyList()) }
        _albumHasMore.update { current -> current + (groupId to false) }
    }
}
