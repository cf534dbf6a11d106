/*
 * Holds the media grid's state as StateFlows and fills it from paged server queries chosen by the
 * filter fields. Set the filter fields first, and call applyInitialFilter before loadMedia if the
 * initial values are meant to apply. In ALL mode with the DATE view, pages arrive as day groups
 * that are merged and then flattened into mediaList. Every other mode appends flat pages.
 * Selection and edit actions read _selectedIds and the loaded list, then launch suspend calls that
 * are given callbacks. Local removals go through removeFromState, which keeps the list, the
 * groups, the total and hasMore in step.
 */
package cn.evnevel.aitake.ui.media

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.toHomeMediaDateGroup
import cn.evnevel.aitake.data.toHomeMediaItem
import cn.evnevel.aitake.data.api.AlbumCoverUpdateRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.TagCoverUpdateRequest
import cn.evnevel.aitake.data.model.HomeMediaDateGroup
import cn.evnevel.aitake.data.model.HomeMediaItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 媒体列表 ViewModel — 统一管理全部图库、按日期查看、星标、私密库、相册、标签的数据与事件。
 * mode 参数控制过滤条件。
 */
class MediaListViewModel : ViewModel() {

    /**
     * This is the flat list the grid shows. In date mode it is rebuilt from _dateGroups after
     * every page, so the two stay consistent, and removeFromState edits both.
     */
    internal val _mediaList = MutableStateFlow<List<HomeMediaItem>>(emptyList())
    val mediaList: StateFlow<List<HomeMediaItem>> = _mediaList.asStateFlow()

    /**
     * This is only filled in date mode. A refresh in any other mode clears it.
     */
    internal val _dateGroups = MutableStateFlow<List<HomeMediaDateGroup>>(emptyList())
    val dateGroups: StateFlow<List<HomeMediaDateGroup>> = _dateGroups.asStateFlow()

    /**
     * This guards loadMedia. A call made while a load is running is dropped, not queued.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * This is the server's total for the current filters. removeFromState lowers it locally so
     * hasMore stays correct without a reload.
     */
    internal val _total = MutableStateFlow(0)
    val total: StateFlow<Int> = _total.asStateFlow()

    /**
     * This starts true and is recomputed after each page and after each local removal.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    // 错误/提示消息
    internal val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    fun clearAlert() { _alertMessage.value = null }

    // 过滤参数
    var mode: MediaListMode = MediaListMode.ALL
    /**
     * The view mode only matters when mode is ALL. ALL with DATE selects the date-grouped
     * endpoint.
     */
    var viewMode: MediaListViewMode = MediaListViewMode.DATE
    /**
     * When this is set, includeAlbumIds and excludeAlbumIds are ignored. The album removal and
     * album cover actions also require it.
     */
    var albumId: Int? = null
    /**
     * applyInitialFilter turns this into the include-tag filter, and the tag cover actions require
     * it.
     */
    var tagId: Int? = null
    var fileType: String? = null

    // 初始日期跳转参数
    var initialYear: Int? = null
    var initialMonth: Int? = null
    var initialDay: Int? = null

    // 初始排序参数
    var initialSortField: String = "fileCreateTime"
    var initialSortOrder: String = "desc"

    /**
     * This is the next page to fetch when appending. It only advances after a successful load, so
     * a failed append retries the same page.
     */
    private var currentPage = 1
    val pageSize = 20
    var sortField: String = "fileCreateTime"
    var sortOrder: String = "desc"

    // 多选标签筛选参数
    var includeTagIds: List<Int> = emptyList()
    var excludeTagIds: List<Int> = emptyList()

    // 多选相册筛选参数（仅未指定 albumId 时生效）
    var includeAlbumIds: List<Int> = emptyList()
    var excludeAlbumIds: List<Int> = emptyList()

    // 日期精确过滤（null 表示未设置）
    var filterYear: Int? = null
    var filterMonth: Int? = null
    var filterDay: Int? = null

    // 多选模式
    private val _editMode = MutableStateFlow(false)
    val editMode: StateFlow<Boolean> = _editMode.asStateFlow()
    internal val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds: StateFlow<Set<String>> = _selectedIds.asStateFlow()

    /**
     * Leaving edit mode also clears the selection.
     */
    fun setEditMode(edit: Boolean) { _editMode.value = edit; if (!edit) _selectedIds.value = emptySet() }
    /**
     * The update is atomic, so rapid toggles do not lose each other.
     */
    fun toggleSelection(id: String) { _selectedIds.update { ids -> if (id in ids) ids - id else ids + id } }
    fun setSelectedIds(ids: Set<String>) { _selectedIds.value = ids }
    fun isSelected(id: String): Boolean = id in _selectedIds.value

    /**
     * 加载媒体列表（支持分页、模式过滤、日期分组）
     * @param refresh true=重置为第一页，false=追加下一页
     */
    fun loadMedia(refresh: Boolean = true) {
        // viewModelScope runs on the main thread, so the check and the set of _loading below
        // happen with no suspension between them.
        viewModelScope.launch {
            if (_loading.value) return@launch
            // A refresh always fetches page 1. An append fetches currentPage.
            val pageToLoad = if (refresh) 1 else currentPage
            _loading.value = true
            try {
                val api = ApiClient.rogApi
                // Each list is sent as a comma-joined string, for example [3, 7] becomes "3,7". An
                // empty list becomes null, so no filter is sent.
                val includeTagStr = includeTagIds.takeIf { it.isNotEmpty() }?.joinToString(",")
                val excludeTagStr = excludeTagIds.takeIf { it.isNotEmpty() }?.joinToString(",")
                val includeAlbumStr = if (albumId == null) includeAlbumIds.takeIf { it.isNotEmpty() }?.joinToString(",") else null
                val excludeAlbumStr = if (albumId == null) excludeAlbumIds.takeIf { it.isNotEmpty() }?.joinToString(",") else null
                // Only ALL mode in the DATE view gets day groups. Every other combination takes
                // the flat branch below.
                val isDateMode = mode == MediaListMode.ALL && viewMode == MediaListViewMode.DATE
                if (isDateMode) {
                    val resp = api.getMediaFilePageByDate(pageToLoad, pageSize, sortField, sortOrder, sortOrder, albumId, includeAlbumStr, excludeAlbumStr, fileType, includeTagStr, excludeTagStr, filterYear, filterMonth, filterDay)
                    val pageData = resp.data
                    val totalCount = pageData?.total ?: 0
                    val groups = (pageData?.list ?: emptyList()).mapNotNull { it.toHomeMediaDateGroup() }
                    // On refresh the merge is with an empty list, so the new groups stand as they
                    // are. On append the last loaded day may be continued by the first incoming
                    // day.
                    val merged = mergeDateGroups(if (refresh) emptyList() else _dateGroups.value, groups)
                    _dateGroups.value = merged
                    // The item count for hasMore is taken from the merged groups, not from this
                    // page alone.
                    val flatList = merged.flatMap { it.mediaList }
                    _mediaList.value = flatList
                    _total.value = totalCount
                    // Worked example for hasMore below: a refresh that yields 20 items of 45 sets
                    // it true. An append that returns no groups sets it false even if fewer than
                    // 45 are loaded, which stops endless empty requests.
                    currentPage = pageToLoad + 1
                    // 空响应或已加载全部时关闭 hasMore
                    _hasMore.value = (refresh || groups.isNotEmpty()) && flatList.size < totalCount
                } else {
                    // Without this, day groups from an earlier date-mode load would remain after
                    // switching modes.
                    if (refresh) _dateGroups.value = emptyList()
                    // The endpoint depends on mode. STARRED and PRIVATE take no album
                    // include/exclude strings, and STARRED also takes no date filter.
                    val resp = when (mode) {
                        MediaListMode.STARRED -> api.getStarredMediaFilePage(pageToLoad, pageSize, sortField, sortOrder, albumId, fileType, includeTagStr, excludeTagStr)
                        MediaListMode.PRIVATE -> api.getPrivateMediaFilePage(pageToLoad, pageSize, sortField, sortOrder, albumId, fileType, includeTagStr, excludeTagStr, filterYear, filterMonth, filterDay)
                        else -> api.getMediaFilePage(pageToLoad, pageSize, sortField, sortOrder, albumId, includeAlbumStr, excludeAlbumStr, fileType, includeTagStr, excludeTagStr, filterYear, filterMonth, filterDay)
                    }
                    val pageData = resp.data
                    val totalCount = pageData?.total ?: 0
                    val items = (pageData?.list ?: emptyList()).map { it.toHomeMediaItem() }
                    // An append concatenates pages as they come, with no check for duplicates.
                    _mediaList.value = if (refresh) items else _mediaList.value + items
                    _total.value = totalCount
                    currentPage = pageToLoad + 1
                    // The rule matches the date branch. For example, 40 items loaded with a total
                    // of 40 sets it false.
                    _hasMore.value = (refresh || items.isNotEmpty()) && _mediaList.value.size < totalCount
                }
            } catch (e: Exception) {
                // A failure leaves the list, page and hasMore as they were and only posts an
                // alert.
                e.printStackTrace()
                _alertMessage.value = "加载失败: ${e.message}"
            }
            // This runs after both success and a caught exception, so a later call can load again.
            _loading.value = false
        }
    }

    /**
     * 从上传完成结果中查询实际文件 ID 并增量注入列表顶部。
     */
    fun addUploadedMedia(ids: List<Int>) {
        // An empty result list launches nothing.
        if (ids.isEmpty()) return
        viewModelScope.launch { addUploadedMedia(ids, this@MediaListViewModel) }
    }

    /**
     * 合并日期分组（分页加载时，将跨页同一天的记录合并）
     */
    internal fun mergeDateGroups(
        current: List<HomeMediaDateGroup>,
        incoming: List<HomeMediaDateGroup>
    ): List<HomeMediaDateGroup> {
        // If either side is empty, the other is returned unchanged.
        if (current.isEmpty()) return incoming
        if (incoming.isEmpty()) return current
        val merged = current.toMutableList()
        val lastGroup = merged.last()
        val firstIncoming = incoming.first()
        // Only the boundary is compared. Pages are expected in the same date order, so a day can
        // only be split across the end of one page and the start of the next. For example, a
        // current last group with date D and 12 items plus an incoming first group with date D and
        // 8 items gives one group of 20.
        if (lastGroup.date == firstIncoming.date) {
            merged[merged.lastIndex] = lastGroup.copy(
                mediaList = lastGroup.mediaList + firstIncoming.mediaList
            )
            merged.addAll(incoming.drop(1))
        } else {
            merged.addAll(incoming)
        }
        return merged
    }

    /**
     * 应用外部传入的初始过滤参数（标签ID、日期、排序）。
     */
    fun applyInitialFilter() {
        // Sort values are always overwritten. tagId replaces any include-tag list, and each date
        // part is copied only when non-null, so an already set filter stays otherwise.
        sortField = initialSortField
        sortOrder = initialSortOrder
        tagId?.let { includeTagIds = listOf(it) }
        initialYear?.let { filterYear = it }
        initialMonth?.let { filterMonth = it }
        initialDay?.let { filterDay = it }
    }

    // ── 编辑操作 ──────────────────────────────────────────────────────────

    /** 为多个媒体文件批量添加标签 */
    fun addTags(mediaFileIds: List<Int>, tagIds: List<Int>, onSuccess: () -> Unit) {
        // When either list is empty the call does nothing and onSuccess is never called.
        if (mediaFileIds.isEmpty() || tagIds.isEmpty()) return
        viewModelScope.launch { addTags(mediaFileIds, tagIds, onSuccess, this@MediaListViewModel) }
    }

    /** 为多个媒体文件批量移除标签 */
    fun removeTags(mediaFileIds: List<Int>, tagIds: List<Int>, onSuccess: () -> Unit) {
        if (mediaFileIds.isEmpty() || tagIds.isEmpty()) return
        viewModelScope.launch { sendRemoveTags(mediaFileIds, tagIds, onSuccess) }
    }

    // ── 数据变更辅助 ──────────────────────────────────────────────────────

    /** 从内存列表中移除指定 ID */
    internal fun removeFromState(removedIds: Set<String>) {
        if (removedIds.isEmpty()) return
        // The count is taken before filtering so the total drops by the number actually removed.
        // IDs that are not loaded do not change the total.
        val removedCount = _mediaList.value.count { it.id in removedIds }
        _mediaList.update { list -> list.filterNot { it.id in removedIds } }
        // Days left with no items are dropped, so the date view shows no empty headers.
        _dateGroups.update { groups ->
            groups.map { it.copy(mediaList = it.mediaList.filterNot { m -> m.id in removedIds }) }
                .filter { it.mediaList.isNotEmpty() }
        }
        if (removedCount > 0) {
            _total.value = (_total.value - removedCount).coerceAtLeast(0)
        }
        // This is recomputed from the reduced counts. For example, a size of 19 with a total of 44
        // leaves more to load.
        _hasMore.value = _mediaList.value.size < _total.value
    }

    // ── 多选批量操作 ──────────────────────────────────────────────────────

    fun batchDelete(onSuccess: () -> Unit) {
        // Selected IDs are strings. Any that do not parse as Int are skipped, and if none remain
        // nothing is sent.
        val ids = _selectedIds.value.mapNotNull { it.toIntOrNull() }; if (ids.isEmpty()) return
        viewModelScope.launch { batchDelete(ids, onSuccess) }
    }
    fun removeFromAlbum(onSuccess: () -> Unit) {
        // This is only possible when viewing an album. Otherwise it returns without effect.
        val aId = albumId ?: return; val ids = _selectedIds.value.mapNotNull { it.toIntOrNull() }; if (ids.isEmpty()) return
        viewModelScope.launch { removeFromAlbum(aId, ids, onSuccess) }
    }
    fun batchRemoveStar(onSuccess: () -> Unit) {
        val ids = _selectedIds.value.mapNotNull { it.toIntOrNull() }; if (ids.isEmpty()) return
        viewModelScope.launch { batchRemoveStar(ids, onSuccess) }
    }
    fun batchAddStar(onSuccess: () -> Unit) {
        val ids = _selectedIds.value.mapNotNull { it.toIntOrNull() }; if (ids.isEmpty()) return
        // On success it leaves edit mode, which also clears the selection, and posts a
        // confirmation before calling onSuccess.
        viewModelScope.launch { batchAddStar(ids, this@MediaListViewModel) { setEditMode(false); _alertMessage.value = "已设为星标"; onSuccess() } }
    }
    fun setPrivate(isPrivate: Int, onSuccess: () -> Unit) {
        val ids = _selectedIds.value.mapNotNull { it.toIntOrNull() }; if (ids.isEmpty()) return
        viewModelScope.launch { sendSetPrivate(ids, isPrivate, onSuccess) }
    }
    fun batchSetAlbumCover(onSuccess: () -> Unit) {
        val aId = albumId ?: return; val ids = _selectedIds.value.mapNotNull { it.toIntOrNull() }; if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                // Only selected items that are in the loaded list and have fileType "IMAGE"
                // qualify. Selected IDs that are not loaded are dropped.
                val idMap = _mediaList.value.associateBy { it.id }
                val imageIds = ids.filter { idMap[it.toString()]?.fileType == "IMAGE" }
                if (imageIds.isEmpty()) { _alertMessage.value = "请选择图片设为封面"; return@launch }
                // At most four covers are sent, in the selected set's order. For example, 6 images
                // send the first 4. The notice is replaced by the result message after the
                // request.
                val coverIds = imageIds.take(4); if (imageIds.size > 4) _alertMessage.value = "只有前4个生效"
                val resp = ApiClient.rogApi.updateAlbumCover(AlbumCoverUpdateRequest(aId, coverIds))
                // Success needs both code 0 and data true. Otherwise the server's msg is shown, or
                // a generic failure text.
                if (resp.code == 0 && resp.data == true) { _alertMessage.value = "已设为相册封面"; setEditMode(false); onSuccess() }
                else _alertMessage.value = resp.msg ?: "设置失败"
            } catch (e: Exception) { _alertMessage.value = "设置失败: ${e.message}" }
        }
    }
    fun batchSetTagCover(onSuccess: () -> Unit) {
        // This mirrors batchSetAlbumCover but for the current tagId, with the same image filter
        // and four-item cap.
        val tId = tagId ?: return; val ids = _selectedIds.value.mapNotNull { it.toIntOrNull() }; if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                val idMap = _mediaList.value.associateBy { it.id }
                val imageIds = ids.filter { idMap[it.toString()]?.fileType == "IMAGE" }
                if (imageIds.isEmpty()) { _alertMessage.value = "请选择图片设为封面"; return@launch }
                val coverIds = imageIds.take(4); if (imageIds.size > 4) _alertMessage.value = "只有前4个生效"
                val resp = ApiClient.rogApi.updateTagCover(TagCoverUpdateRequest(tId, coverIds))
                if (resp.code == 0 && resp.data == true) { _alertMessage.value = "已设为标签封面"; setEditMode(false); onSuccess() }
                else _alertMessage.value = resp.msg ?: "设置失败"
            } catch (e: Exception) { _alertMessage.value = "设置失败: ${e.message}" }
        }
    }

    /**
     * A single item not in the loaded list counts as not an image. Unlike the batch version, edit
     * mode is left as it is.
     */
    fun batchSetAlbumCoverSingle(mediaId: Int, onSuccess: () -> Unit) {
        val aId = albumId ?: return
        viewModelScope.launch {
            try {
                val item = _mediaList.value.find { it.id == mediaId.toString() }
                if (item?.fileType != "IMAGE") { _alertMessage.value = "请选择图片设为封面"; return@launch }
                val resp = ApiClient.rogApi.updateAlbumCover(AlbumCoverUpdateRequest(aId, listOf(mediaId)))
                if (resp.code == 0 && resp.data == true) { _alertMessage.value = "已设为相册封面"; onSuccess() }
                else _alertMessage.value = resp.msg ?: "设置失败"
            } catch (e: Exception) { _alertMessage.value = "设置失败: ${e.message}" }
        }
    }
    /**
     * This is the tag counterpart of batchSetAlbumCoverSingle, with the same image check, and edit
     * mode is not touched.
     */
    fun batchSetTagCoverSingle(mediaId: Int, onSuccess: () -> Unit) {
        val tId = tagId ?: return
        viewModelScope.launch {
            try {
                val item = _mediaList.value.find { it.id == mediaId.toString() }
                if (item?.fileType != "IMAGE") { _alertMessage.value = "请选择图片设为封面"; return@launch }
                val resp = ApiClient.rogApi.updateTagCover(TagCoverUpdateRequest(tId, listOf(mediaId)))
                if (resp.code == 0 && resp.data == true) { _alertMessage.value = "已设为标签封面"; onSuccess() }
                else _alertMessage.value = resp.msg ?: "设置失败"
            } catch (e: Exception) { _alertMessage.value = "设置失败: ${e.message}" }
        }
    }

    // ── 单条媒体操作 ──────────────────────────────────────────────────────

    fun toggleStar(media: HomeMediaItem, onSuccess: () -> Unit) {
        // An item whose ID is not numeric is ignored.
        val fileId = media.id.toIntOrNull() ?: return
        // The star list drops an item once its star is taken off; other lists keep it.
        viewModelScope.launch {
            sendToggleStar(media, fileId) {
                // media.starred is the state before the toggle, so true here means the star was
                // just removed.
                if (media.starred && mode == MediaListMode.STARRED) removeFromState(setOf(media.id))
                onSuccess()
            }
        }
    }

    /** 显式设置星标状态 */
    fun setStarSingle(media: HomeMediaItem, starred: Boolean, onSuccess: () -> Unit) {
        if (media.starred == starred) return  // 状态已一致，无需操作
        val fileId = media.id.toIntOrNull() ?: return
        viewModelScope.launch {
            // The callback runs only when the request succeeds and, in the star list, removes an
            // item that lost its star before handing back to the caller.
            sendSetStarSingle(starred, fileId, {
                // 取消星标：星标列表移除条目
                if (!starred && mode == MediaListMode.STARRED) removeFromState(setOf(media.id))
                onSuccess()
            }, media)
        }
    }

    fun deleteSingle(media: HomeMediaItem, onSuccess: () -> Unit) {
        val fileId = media.id.toIntOrNull() ?: return
        // This returns without action when the ID is not numeric.
        viewModelScope.launch { deleteSingle(fileId, media, onSuccess) }
    }

    fun setPrivateSingle(media: HomeMediaItem, isPrivate: Int, onSuccess: () -> Unit) {
        val fileId = media.id.toIntOrNull() ?: return
        viewModelScope.launch {
            // On success the item leaves the current list whatever the mode or the isPrivate
            // value.
            sendSetPrivateSingle(fileId, isPrivate, {
                removeFromState(setOf(media.id))
                onSuccess()
            }, media)
        }
    }

    fun removeFromAlbumSingle(media: HomeMediaItem, onSuccess: () -> Unit) {
        // This requires an open album and a numeric media ID. If either is missing nothing is
        // sent.
        val aId = albumId ?: return
        val fileId = media.id.toIntOrNull() ?: return
        viewModelScope.launch { removeFromAlbumSingle(aId, fileId, media, onSuccess) }
    }
}
