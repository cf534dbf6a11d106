/*
 * Holds the home screen's state as read-only StateFlows backed by private MutableStateFlows,
 * filled from ApiClient.rogApi. loadData fetches every section one after another and replaces each
 * list whole, while isRefreshing marks the run. The single-item actions call the server first and
 * change local state only when the response's data is true. On success they patch the recent,
 * recommended and history lists through updateMediaItemById or removeMediaItemById, then run the
 * caller's onSuccess; on failure they post a message to alertMessage, which stays until
 * clearAlert.
 */
package cn.evnevel.aitake.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.toHomeAlbumItem
import cn.evnevel.aitake.data.toHomeDuplicateGroup
import cn.evnevel.aitake.data.toHomeMediaItem
import cn.evnevel.aitake.data.api.AddRemoveStarRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest
import cn.evnevel.aitake.data.api.SetPrivateRequest
import cn.evnevel.aitake.data.model.HomeAlbumItem
import cn.evnevel.aitake.data.model.HomeDuplicateGroup
import cn.evnevel.aitake.data.model.HomeHistoryYearGroup
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.data.model.MediaFileDto
import cn.evnevel.aitake.data.model.TagPageItem
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {

    private val _recentPhotos = MutableStateFlow<List<HomeMediaItem>>(emptyList())
    val recentPhotos = _recentPhotos.asStateFlow()

    private val _albumList = MutableStateFlow<List<HomeAlbumItem>>(emptyList())
    val albumList = _albumList.asStateFlow()

    private val _recommendedMedia = MutableStateFlow<List<HomeMediaItem>>(emptyList())
    val recommendedMedia = _recommendedMedia.asStateFlow()

    private val _historyPhotos = MutableStateFlow<List<HomeHistoryYearGroup>>(emptyList())
    val historyPhotos = _historyPhotos.asStateFlow()

    private val _duplicateGroups = MutableStateFlow<List<HomeDuplicateGroup>>(emptyList())
    val duplicateGroups = _duplicateGroups.asStateFlow()

    /**
     * The server-reported total from the duplicate-group response, kept apart from duplicateGroups
     * because that list holds only the groups returned by this one request.
     */
    private val _duplicateGroupsTotal = MutableStateFlow(0)
    val duplicateGroupsTotal = _duplicateGroupsTotal.asStateFlow()

    private val _tagList = MutableStateFlow<List<TagPageItem>>(emptyList())
    val tagList = _tagList.asStateFlow()


    
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()
    
    // Alert Message state
    private val _alertMessage = MutableStateFlow<String?>(null)
    /**
     * StateFlow skips values equal to the current one, so the same failure text posted twice
     * without clearAlert in between reaches collectors only once.
     */
    val alertMessage = _alertMessage.asStateFlow()

    fun clearAlert() {
        _alertMessage.value = null
    }

    /**
     * Fetches each id one at a time, keeps only responses with code 0 and non-null data, and puts
     * them in front of the recent list in the given order. For example, ids [5, 6] over [3] gives
     * [5, 6, 3]. Ids already in the list are not checked, so they can appear twice. One exception
     * drops every item fetched in the same call.
     */
    fun addUploadedMedia(ids: List<Int>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val newItems = try {
                ids.mapNotNull { id ->
                    val res = ApiClient.rogApi.getMediaFile(id)
                    if (res.code == 0) {
                        res.data?.toHomeMediaItem()
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }
            if (newItems.isEmpty()) return@launch
            _recentPhotos.update { current ->
                newItems + current
            }
        }
    }

    fun loadData() {
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                // Every section asks for the first page only; recent photos, albums and
                // recommendations are limited to 10 items, and a null page or list becomes an
                // empty list.
                val recentRes = ApiClient.rogApi.getMediaFilePage(1, 10)
                val recentPage = recentRes.data
                _recentPhotos.value = recentPage?.list?.map { it.toHomeMediaItem() } ?: emptyList()

                val albumRes = ApiClient.rogApi.getAlbumInfoPage(1, 10)
                val albumPage = albumRes.data
                Log.d("albums", albumPage.toString())
                _albumList.value = albumPage?.list?.map { it.toHomeAlbumItem() } ?: emptyList()

                val recommendRes = ApiClient.rogApi.getRecommendMedia(10)
                val recommendedMedia: List<MediaFileDto>? = recommendRes.data
                _recommendedMedia.value = recommendedMedia?.map { it.toHomeMediaItem() } ?: emptyList()

                // Calendar.MONTH counts from zero, hence the + 1. On 7 March this builds "03-07",
                // which asks for past years' media from the same day.
                val calendar = Calendar.getInstance()
                val monthDay = String.format(
                    "%02d-%02d",
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
                val historyRes = ApiClient.rogApi.getHistoryByMonthDay(monthDay, 1, 100)
                val historyPage = historyRes.data
                // Entries without a year are dropped. An entry with null mediaFiles still gives a
                // group with no items, unlike removeMediaItemById, which drops groups that end up
                // empty.
                _historyPhotos.value = historyPage?.list?.mapNotNull { dto ->
                    val year = dto.year ?: return@mapNotNull null
                    HomeHistoryYearGroup(
                        year = year,
                        mediaFiles = dto.mediaFiles.orEmpty().map { it.toHomeMediaItem() }
                    )
                } ?: emptyList()

                val dupRes = ApiClient.rogApi.getDuplicateImageGroups(4)
                val dupData = dupRes.data
                Log.d("dupRes",dupData.toString())
                // Groups for which toHomeDuplicateGroup returns null are left out, so this list
                // can be shorter than the page the server sent.
                _duplicateGroups.value = dupData?.list?.mapNotNull { it.toHomeDuplicateGroup() } ?: emptyList()
                _duplicateGroupsTotal.value = dupData?.total ?: 0

                val tagRes = ApiClient.rogApi.getMediaFileTagPage(1, 6)
                val tagPage = tagRes.data
                _tagList.value = tagPage?.list ?: emptyList()

            } catch (e: Exception) {
                // The calls run in order inside one try, so an exception skips every section after
                // the failing call. Sections already assigned keep their new values, and later
                // ones keep what they held before.
                e.printStackTrace()
            } finally {
                // Runs on both success and failure, so the refresh indicator cannot stay on after
                // an error.
                _isRefreshing.value = false
            }
        }
    }

    fun toggleStar(media: HomeMediaItem, onSuccess: () -> Unit) {
        // An id that does not parse as an Int ends the call silently, with no alert and no
        // onSuccess.
        val mediaId = media.id.toIntOrNull() ?: return
        viewModelScope.launch {
            try {
                val body = AddRemoveStarRequest(listOf(mediaId))
                // The request and the new value both come from the passed-in media's starred flag,
                // not from the copy currently in the lists. A stale item therefore decides the
                // direction.
                val res = if (media.starred) {
                    ApiClient.rogApi.removeStar(body)
                } else {
                    ApiClient.rogApi.addStar(body)
                }
                // Only data equal to true counts as success; false or null shows the generic
                // failure text.
                if (res.data == true) {
                    val newStarred = !media.starred
                    updateMediaItemById(media.id) { it.copy(starred = newStarred) }
                    onSuccess()
                } else {
                    _alertMessage.value = "操作失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "操作失败: ${e.message}"
            }
        }
    }

    fun setStarSingle(media: HomeMediaItem, starred: Boolean, onSuccess: () -> Unit) {
        // Returns before any request when the item already has the wanted state, so onSuccess is
        // not called in that case.
        if (media.starred == starred) return
        val mediaId = media.id.toIntOrNull() ?: return
        viewModelScope.launch {
            try {
                val body = AddRemoveStarRequest(listOf(mediaId))
                val res = if (starred) {
                    ApiClient.rogApi.addStar(body)
                } else {
                    ApiClient.rogApi.removeStar(body)
                }
                if (res.data == true) {
                    updateMediaItemById(media.id) { it.copy(starred = starred) }
                    onSuccess()
                } else {
                    _alertMessage.value = "操作失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "操作失败: ${e.message}"
            }
        }
    }

    fun deleteSingle(media: HomeMediaItem, onSuccess: () -> Unit) {
        val mediaId = media.id.toIntOrNull() ?: return
        viewModelScope.launch {
            try {
                // The single id is sent as its string form; on success the item is removed from
                // all three local lists.
                val res = ApiClient.rogApi.deleteMediaFileList(mediaId.toString())
                if (res.data == true) {
                    removeMediaItemById(media.id)
                    onSuccess()
                } else {
                    _alertMessage.value = "删除失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "删除失败: ${e.message}"
            }
        }
    }

    fun setPrivateSingle(media: HomeMediaItem, isPrivate: Int, onSuccess: () -> Unit) {
        val mediaId = media.id.toIntOrNull() ?: return
        viewModelScope.launch {
            try {
                val body = SetPrivateRequest(listOf(mediaId), isPrivate)
                val res = ApiClient.rogApi.setPrivate(body)
                if (res.data == true) {
                    updateMediaItemById(media.id) { it.copy(isPrivate = isPrivate) }
                    onSuccess()
                } else {
                    // Only a value of 1 picks the "set private" failure text; any other value
                    // picks the "cancel private" one.
                    _alertMessage.value = if (isPrivate == 1) "设为隐私失败" else "取消隐私失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "操作失败: ${e.message}"
            }
        }
    }

    fun addTags(mediaIds: List<Int>, tagIds: List<Int>, onSuccess: () -> Unit) {
        // An empty media or tag list makes no request and calls nothing.
        if (mediaIds.isEmpty() || tagIds.isEmpty()) return
        viewModelScope.launch {
            try {
                val body = MediaFileTagUpdateRequest(mediaFileIds = mediaIds, tagIds = tagIds)
                val res = ApiClient.rogApi.addTag(body)
                // Tags are not held on HomeMediaItem here, so success changes no local state and
                // only runs the callback.
                if (res.data == true) {
                    onSuccess()
                } else {
                    // Uses the server's msg when it is not null, otherwise the fixed fallback
                    // text.
                    _alertMessage.value = res.msg ?: "添加标签失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "添加标签失败: ${e.message}"
            }
        }
    }

    /**
     * Applies transform to every item with a matching id in the recent, recommended and history
     * lists. albumList, duplicateGroups and tagList are not touched. Each update is atomic per
     * flow, but not across the three.
     */
    private fun updateMediaItemById(id: String, transform: (HomeMediaItem) -> HomeMediaItem) {
        _recentPhotos.update { list -> list.map { if (it.id == id) transform(it) else it } }
        _recommendedMedia.update { list -> list.map { if (it.id == id) transform(it) else it } }
        _historyPhotos.update { groups ->
            groups.map { group ->
                group.copy(mediaFiles = group.mediaFiles.map { if (it.id == id) transform(it) else it })
            }
        }
    }

    /**
     * After filtering, history groups left with no media are removed, so a year disappears once
     * its last item is deleted.
     */
    private fun removeMediaItemById(id: String) {
        _recentPhotos.update { list -> list.filter { it.id != id } }
        _recommendedMedia.update { list -> list.filter { it.id != id } }
        _historyPhotos.update { groups ->
            groups.map { group ->
                group.copy(mediaFiles = group.mediaFiles.filter { it.id != id })
            }.filter { it.mediaFiles.isNotEmpty() }
        }
    }
}
