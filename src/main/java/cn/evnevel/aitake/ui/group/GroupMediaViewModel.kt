/*
 * Holds the state of a group's media screen and runs its server calls. loadMedia fetches pages
 * from groupApi, either grouped by date or as a flat list depending on viewMode, and publishes
 * them through StateFlows. The public configuration vars (group, album, filters, sort, mode) are
 * read each time a request is built, so they must be set before loadMedia. Alongside the lists it
 * keeps a media-id-to-creator map that, with selectedIds in edit mode, decides which items the
 * current user may remove. The add, share, remove and copy actions call the API, update local
 * lists only for removal and uploads, and report failures through alertMessage.
 */
package cn.evnevel.aitake.ui.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.LocalPhotoLoader
import cn.evnevel.aitake.data.api.AlbumGroupAddRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyAlbumMediasRequest
import cn.evnevel.aitake.data.api.GroupMediaFileDateGroupDto
import cn.evnevel.aitake.data.api.GroupMediaFileDto
import cn.evnevel.aitake.data.api.RemoveAlbumMediasRequest
import cn.evnevel.aitake.data.api.ShareMediaToAlbumRequest
import cn.evnevel.aitake.data.model.HomeMediaDateGroup
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.data.toHomeMediaItem
import cn.evnevel.aitake.ui.media.MediaListViewMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 群组媒体管理 ViewModel
 */
class GroupMediaViewModel : ViewModel() {

    /**
     * Sent unchanged with every request; only copySharedAlbumMediaSelectedToMyPhotos checks it,
     * returning silently when it is zero or negative.
     */
    var groupId: Int = 0
    /**
     * Null means no album: removeFromAlbum shows an alert, while shareMediaToAlbum and
     * copyMyAlbumToGroupAlbum return without any feedback.
     */
    var albumId: Int? = null
    /**
     * Lets canRemove approve every item, but only once currentUserId is set.
     */
    var isGroupAdmin = false
    /**
     * While null, canRemove rejects everything; addUploadedMedia records this value as the creator
     * of newly uploaded items.
     */
    var currentUserId: Int? = null

    /** 本群内上传筛选：仅查看我在本群上传的媒体 */
    var filterOnlyMyUploads = false

    /**
     * These filters go straight into both page requests; changing them resets neither currentPage
     * nor the lists, so only a refreshing loadMedia starts over from page 1.
     */
    var fileType: String? = null
    var filterYear: Int? = null
    var filterMonth: Int? = null
    var filterDay: Int? = null

    /**
     * In DATE mode this is always the flattening of dateGroups, and both are filtered together on
     * removal.
     */
    private val _mediaList = MutableStateFlow<List<HomeMediaItem>>(emptyList())
    val mediaList: StateFlow<List<HomeMediaItem>> = _mediaList.asStateFlow()

    /**
     * Filled only in DATE mode; list mode clears it on refresh.
     */
    private val _dateGroups = MutableStateFlow<List<HomeMediaDateGroup>>(emptyList())
    val dateGroups: StateFlow<List<HomeMediaDateGroup>> = _dateGroups.asStateFlow()

    /**
     * Set only for page-1 loads; while it is true, any newly launched load returns immediately.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * True while the loaded item count is below the server's total; a missing total counts as 0.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    private val _editMode = MutableStateFlow(false)
    val editMode: StateFlow<Boolean> = _editMode.asStateFlow()

    /**
     * Holds HomeMediaItem.id strings, the same keys used in creatorMap.
     */
    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds: StateFlow<Set<String>> = _selectedIds.asStateFlow()

    /**
     * The next page to request; it moves to page + 1 only after a successful response.
     */
    private var currentPage = 1
    private val pageSize = 20

    /**
     * Entries are added by loads and uploads but never removed, not even on refresh or removal.
     */
    private val _creatorMap = MutableStateFlow<Map<String, Int?>>(emptyMap())
    val creatorMap: StateFlow<Map<String, Int?>> = _creatorMap.asStateFlow()

    /**
     * In DATE mode sortOrder is also sent as the date-group order.
     */
    var sortField: String = "fileCreateTime"
    var sortOrder: String = "desc"

    var viewMode: MediaListViewMode = MediaListViewMode.DATE

    fun clearAlert() {
        _alertMessage.value = null
    }

    /**
     * Leaving edit mode empties the selection; entering it keeps whatever was selected.
     */
    fun setEditMode(edit: Boolean) {
        _editMode.value = edit
        if (!edit) {
            _selectedIds.value = emptySet()
        }
    }

    fun toggleSelection(id: String) {
        _selectedIds.update { ids ->
            if (ids.contains(id)) ids - id else ids + id
        }
    }

    /**
     * Returns true for admins, or for items whose recorded creator equals the current user; items
     * missing from creatorMap are not removable by non-admins.
     */
    fun canRemove(mediaId: String): Boolean {
        if (currentUserId == null) return false
        if (isGroupAdmin) return true
        val creator = _creatorMap.value[mediaId]
        return creator != null && creator == currentUserId
    }

    /**
     * Counts only the selected ids that pass canRemove, so it can be smaller than the selection
     * size.
     */
    fun selectedRemovableCount(): Int {
        return _selectedIds.value.count { canRemove(it) }
    }

    /** The load-more in flight: a second one waits for it, and a refresh cancels it. */
    private var loadMoreJob: Job? = null

    /**
     * Example: refresh = false with currentPage 3 requests page 3 and moves currentPage to 4 on
     * success; refresh = true always requests page 1.
     */
    fun loadMedia(refresh: Boolean = true) {
        // A cancelled load-more appends no stale page to the refreshed list and leaves _loading alone.
        if (refresh) loadMoreJob?.cancel() else if (loadMoreJob?.isActive == true) return
        val job = viewModelScope.launch {
            // This check runs inside the coroutine, so a refresh started during a running page-1
            // load does nothing.
            if (_loading.value) return@launch
            val page = if (refresh) 1 else currentPage
            if (page == 1) _loading.value = true
            try {
                if (viewMode == MediaListViewMode.DATE) {
                    val resp = ApiClient.groupApi.getGroupAlbumMediaPageByDate(
                        groupId = groupId,
                        albumId = albumId,
                        pageNo = page,
                        pageSize = pageSize,
                        sortField = sortField,
                        sortOrder = sortOrder,
                        dateSortOrder = sortOrder,
                        fileType = fileType,
                        year = filterYear,
                        month = filterMonth,
                        day = filterDay,
                        isOwner = filterOnlyMyUploads,
                    )
                    // A non-zero code or null data leaves every flow unchanged and raises no
                    // alert.
                    if (resp.code == 0 && resp.data != null) {
                        val dtoGroups = resp.data.list.orEmpty()
                        // Groups with a null or blank date are dropped from display, yet their
                        // items still enter creatorMap below.
                        val groups = dtoGroups.mapNotNull { it.toHomeMediaDateGroup() }
                        // On refresh this merges into an empty list, which returns the incoming
                        // groups unchanged.
                        val newDateGroups = mergeDateGroups(
                            if (refresh) emptyList() else _dateGroups.value,
                            groups
                        )
                        _dateGroups.value = newDateGroups
                        val allItems = newDateGroups.flatMap { it.mediaList }
                        _mediaList.value = allItems
                        val dtoItems = dtoGroups.flatMap { it.mediaFileList.orEmpty() }
                        _creatorMap.value = _creatorMap.value + dtoItems.associate {
                            (it.id?.toString() ?: "") to it.creator
                        }
                        val total = resp.data.total ?: 0
                        // Example: total 45 with 40 loaded keeps hasMore true; at 45 it turns
                        // false.
                        _hasMore.value = allItems.size < total
                        // Unlike list mode, the page advances even when the response is empty.
                        currentPage = page + 1
                    }
                } else {
                    // Clears stale date groups before the request so they do not linger after
                    // switching to list mode.
                    if (refresh) _dateGroups.value = emptyList()
                    val resp = ApiClient.groupApi.getGroupAlbumMediaPage(
                        groupId = groupId,
                        albumId = albumId,
                        pageNo = page,
                        pageSize = pageSize,
                        sortField = sortField,
                        sortOrder = sortOrder,
                        fileType = fileType,
                        year = filterYear,
                        month = filterMonth,
                        day = filterDay,
                        isOwner = filterOnlyMyUploads,
                    )
                    if (resp.code == 0 && resp.data != null) {
                        val items = resp.data.list.orEmpty().map { it.toHomeMediaItem() }
                        _creatorMap.value = _creatorMap.value + resp.data.list.orEmpty().associate {
                            (it.id?.toString() ?: "") to it.creator
                        }
                        _mediaList.value = if (refresh) items else _mediaList.value + items
                        val total = resp.data.total ?: 0
                        _hasMore.value = _mediaList.value.size < total
                        // An empty page leaves currentPage as is, so the next load-more asks for
                        // the same page again.
                        if (items.isNotEmpty()) {
                            currentPage = page + 1
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled job stops, skipping the alert and the
                // reset below.
                if (e is CancellationException) throw e
                e.printStackTrace()
                _alertMessage.value = "加载失败: ${e.message}"
            }
            // Reached after success, a rejected response or a caught error alike.
            _loading.value = false
        }
        // Only load-more jobs are kept, so a refresh is never cancelled by a later refresh.
        if (!refresh) loadMoreJob = job
    }

    /**
     * Concatenates the two lists, joining only the boundary groups when they share a date; it
     * assumes both are in the same order. Example: [A(3), B(2)] + [B(1), C(4)] gives [A(3), B(3),
     * C(4)].
     */
    private fun mergeDateGroups(
        current: List<HomeMediaDateGroup>,
        incoming: List<HomeMediaDateGroup>,
    ): List<HomeMediaDateGroup> {
        if (current.isEmpty()) return incoming
        if (incoming.isEmpty()) return current
        val merged = current.toMutableList()
        val currentLast = merged.last()
        val incomingFirst = incoming.first()
        if (currentLast.date == incomingFirst.date) {
            merged[merged.lastIndex] = currentLast.copy(
                mediaList = currentLast.mediaList + incomingFirst.mediaList
            )
            merged.addAll(incoming.drop(1))
        } else {
            merged.addAll(incoming)
        }
        return merged
    }

    /**
     * Fetches each uploaded id and puts the new items ahead of the current list.
     */
    fun addUploadedMedia(ids: List<Int>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                // Runs one request per id in sequence; ids whose response is rejected are skipped,
                // but an exception aborts the whole batch with an alert.
                val newItems = ids.mapNotNull { id ->
                    val resp = ApiClient.rogApi.getMediaFile(id)
                    if (resp.code == 0 && resp.data != null) {
                        resp.data.toHomeMediaItem()
                    } else {
                        null
                    }
                }
                if (newItems.isEmpty()) return@launch
                // All ids are recorded, including those whose fetch was rejected.
                _creatorMap.update { it + ids.associate { id -> id.toString() to currentUserId } }
                if (viewMode != MediaListViewMode.DATE) {
                    // In list mode the items are simply prepended and dateGroups is left
                    // untouched.
                    _mediaList.value = newItems + _mediaList.value
                    return@launch
                }
                // Example: a fileCreateTime of 1_700_000_000 is below the threshold, so it becomes
                // 1_700_000_000_000 ms before formatting; null becomes 0.
                val groupedByDate = newItems
                    .groupBy { item ->
                        // Timestamps below this threshold are in seconds
                        val epochMs = item.fileCreateTime?.let { ts ->
                            if (ts < 100_000_000_000L) ts * 1000L else ts
                        } ?: 0L
                        LocalPhotoLoader.formatDateDisplay(epochMs)
                    }
                    .map { (date, list) ->
                        HomeMediaDateGroup(
                            date = date,
                            mediaList = list.sortedByDescending { it.fileCreateTime ?: 0L }
                        )
                    }
                    .sortedByDescending { g ->
                        g.mediaList.maxOfOrNull { it.fileCreateTime ?: 0L } ?: 0L
                    }
                // The new groups go first, so when the last new date equals the first existing
                // date, the two merge with the new items leading.
                val newDateGroups = mergeDateGroups(groupedByDate, _dateGroups.value)
                _dateGroups.value = newDateGroups
                _mediaList.value = newDateGroups.flatMap { it.mediaList }
            } catch (e: Exception) {
                _alertMessage.value = "添加失败: ${e.message}"
            }
        }
    }

    /**
     * Ids that do not parse as numbers are left out of the request but still removed locally on
     * success, because removedSet uses the raw strings.
     */
    fun removeFromAlbum(mediaIds: List<String>, onSuccess: () -> Unit) {
        val aid = albumId
        if (aid == null) {
            _alertMessage.value = "当前不在相册中，无法移除"
            return
        }
        viewModelScope.launch {
            try {
                val ids = mediaIds.mapNotNull { it.toLongOrNull() }
                // If no id parses, it returns with neither an alert nor a callback.
                if (ids.isEmpty()) return@launch
                val resp = ApiClient.groupApi.removeAlbumMedias(
                    RemoveAlbumMediasRequest(groupId = groupId.toLong(), albumId = aid.toLong(), mediaFileIds = ids)
                )
                // Success needs data == true; removed ids stay in creatorMap.
                if (resp.data == true) {
                    val removedSet = mediaIds.toSet()
                    _mediaList.value = _mediaList.value.filter { it.id !in removedSet }
                    _dateGroups.value = _dateGroups.value
                        .map { g -> g.copy(mediaList = g.mediaList.filter { it.id !in removedSet }) }
                        .filter { it.mediaList.isNotEmpty() }
                    // Removed ids leave the selection before onSuccess runs, so the callback sees
                    // the updated state.
                    _selectedIds.value = _selectedIds.value - removedSet
                    onSuccess()
                } else {
                    _alertMessage.value = resp.msg ?: "移除失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "移除失败: ${e.message}"
            }
        }
    }

    /**
     * Changes no local state; refreshing the list after success is left to onSuccess.
     */
    fun addMediaToGroup(mediaIds: List<Int>, onSuccess: () -> Unit) {
        if (mediaIds.isEmpty()) return
        viewModelScope.launch {
            try {
                val resp = ApiClient.groupApi.addToGroup(
                    AlbumGroupAddRequest(groupId = groupId, objectType = "MEDIA_FILE", objectIds = mediaIds)
                )
                if (resp.data == true) {
                    onSuccess()
                } else {
                    _alertMessage.value = resp.msg ?: "添加失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "添加失败: ${e.message}"
            }
        }
    }

    /**
     * Returns silently when there is no album or the list is empty.
     */
    fun shareMediaToAlbum(mediaIds: List<Int>, onSuccess: () -> Unit) {
        val aid = albumId ?: return
        if (mediaIds.isEmpty()) return
        viewModelScope.launch {
            try {
                val resp = ApiClient.groupApi.shareMediaToAlbum(
                    ShareMediaToAlbumRequest(groupId = groupId, albumId = aid, mediaFileIds = mediaIds)
                )
                if (resp.data == true) {
                    onSuccess()
                } else {
                    _alertMessage.value = resp.msg ?: "分享失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "分享失败: ${e.message}"
            }
        }
    }

    /**
     * 从用户自己的相册复制全部媒体到群相册
     */
    fun copyMyAlbumToGroupAlbum(sourceAlbumId: Int, onSuccess: () -> Unit) {
        val aid = albumId ?: return
        viewModelScope.launch {
            try {
                // Fetch all media in source album
                val mediaIds = mutableListOf<Int>()
                var page = 1
                // Starting at Int.MAX_VALUE forces at least one request. Example: total 250 at 100
                // per page takes pages 1 to 3. The loop also ends on an empty page, which covers a
                // null response, whose total becomes 0.
                var total = Int.MAX_VALUE
                while (mediaIds.size < total) {
                    val resp = ApiClient.rogApi.getMediaFilePage(
                        pageNo = page,
                        pageSize = 100,
                        albumId = sourceAlbumId,
                    )
                    val list = resp.data?.list.orEmpty()
                    total = resp.data?.total ?: 0
                    // Items whose id is not a Number are skipped, so the count can stay below
                    // total until an empty page ends the loop.
                    mediaIds.addAll(list.mapNotNull { (it.id as? Number)?.toInt() })
                    if (list.isEmpty()) break
                    page++
                }
                if (mediaIds.isEmpty()) {
                    _alertMessage.value = "相册为空"
                    return@launch
                }
                // Every collected id goes in a single share request.
                val shareResp = ApiClient.groupApi.shareMediaToAlbum(
                    ShareMediaToAlbumRequest(groupId = groupId, albumId = aid, mediaFileIds = mediaIds)
                )
                if (shareResp.data == true) {
                    onSuccess()
                } else {
                    _alertMessage.value = shareResp.msg ?: "复制失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "复制失败: ${e.message}"
            }
        }
    }

    /**
     * 从群分享相册复制所选媒体到个人相册，可选相册和标签
     */
    fun copySharedAlbumMediaSelectedToMyPhotos(
        mediaIds: List<String>,
        tagIds: List<Int>,
        targetAlbumId: Int?,
        onSuccess: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val ids = mediaIds.mapNotNull { it.toLongOrNull() }
                // Returns silently when no id parses or groupId is not positive.
                if (ids.isEmpty() || groupId <= 0) return@launch
                val resp = ApiClient.groupApi.copyAlbumMedias(
                    CopyAlbumMediasRequest(
                        groupId = groupId.toLong(),
                        mediaFileIds = ids,
                        targetAlbumId = targetAlbumId?.toLong(),
                        tagIds = tagIds.takeIf { it.isNotEmpty() }?.map { it.toLong() },
                    )
                )
                // Unlike the other actions, this one requires both code 0 and data true.
                if (resp.code != 0 || resp.data != true) {
                    _alertMessage.value = resp.msg ?: "复制失败"
                    return@launch
                }
                // Success is also reported through alertMessage, so observers see a message here
                // too.
                _alertMessage.value = "复制完成"
                onSuccess()
            } catch (e: Exception) {
                _alertMessage.value = "复制失败: ${e.message}"
            }
        }
    }

    /**
     * A null id becomes "0" and a null fileType becomes "IMAGE"; the thumbnail comes from
     * photoThumbUrl.
     */
    private fun GroupMediaFileDto.toHomeMediaItem() = HomeMediaItem(
        id = (id ?: 0).toLong().toString(),
        fileType = fileType ?: "IMAGE",
        fileUrl = fileUrl,
        thumbnailUrl = photoThumbUrl,
        coverUrl = coverUrl,
        duration = duration,
        starred = starred ?: false,
        fileName = fileName,
        createTime = createTime,
        fileCreateTime = fileCreateTime,
        createTimeLabel = createTimeLabel,
        fileCreateTimeLabel = fileCreateTimeLabel,
    )

    /**
     * A null or blank date yields null, which loadMedia's mapNotNull drops.
     */
    private fun GroupMediaFileDateGroupDto.toHomeMediaDateGroup(): HomeMediaDateGroup? {
        val d = date?.takeIf { it.isNotBlank() } ?: return null
        return HomeMediaDateGroup(
            date = d,
            mediaList = mediaFileList.orEmpty().map { it.toHomeMediaItem() }
        )
    }
}
