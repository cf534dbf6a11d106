/*
 * Holds the state behind a share detail screen: share metadata, a paged media list, edit-mode
 * selection and a one-shot alert message, each exposed as a read-only StateFlow. Every network
 * call runs in viewModelScope against ApiClient.mediaShareApi and reports failures through
 * alertMessage instead of throwing. shareToken must be set before loading, and addMedias and
 * removeMedias return silently until shareInfo holds a share ID. A successful add or remove
 * triggers a refresh of the media list from page 1.
 */
package cn.evnevel.aitake.ui.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaShareAddMediasRequest
import cn.evnevel.aitake.data.api.MediaShareInfoDto
import cn.evnevel.aitake.data.api.MediaShareRemoveMediasRequest
import cn.evnevel.aitake.data.api.MediaShareSaveToMyPhotosRequest
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.data.toHomeMediaItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 分享详情页 ViewModel，管理分享信息与媒体列表加载、编辑模式、添加/移除/保存到我的相册等。
 */
class MediaShareDetailViewModel : ViewModel() {

    private val _shareInfo = MutableStateFlow<MediaShareInfoDto?>(null)
    val shareInfo = _shareInfo.asStateFlow()

    private val _mediaList = MutableStateFlow<List<HomeMediaItem>>(emptyList())
    val mediaList = _mediaList.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore = _hasMore.asStateFlow()

    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage = _alertMessage.asStateFlow()

    private val _editMode = MutableStateFlow(false)
    val editMode = _editMode.asStateFlow()

    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds = _selectedIds.asStateFlow()

    /** 当前登录用户 ID */
    var currentUserId: Int? = null

    /**
     * Next page to request; each successful loadMedia sets it to the page it loaded plus one, so a
     * refresh resets it to 2.
     */
    private var currentPage = 1
    private val pageSize = 20
    var shareToken: String = ""

    /**
     * Needs shareInfo, currentUserId and ownerId all non-null; then the owner, or any user whose
     * permission is exactly "EDIT", may edit.
     */
    val canAddOrRemove: Boolean
        get() {
            val info = _shareInfo.value ?: return false
            val uid = currentUserId ?: return false
            val ownerId = info.ownerId ?: return false
            return uid == ownerId || info.permission == "EDIT"
        }

    /**
     * The UI calls this after showing a message, so the same message is not shown again.
     */
    fun clearAlert() { _alertMessage.value = null }

    /**
     * Leaving edit mode also clears the selection, so a later edit session starts empty.
     */
    fun setEditMode(edit: Boolean) {
        _editMode.value = edit
        if (!edit) _selectedIds.value = emptySet()
    }

    /**
     * update applies the change atomically, so each call flips only this ID's membership.
     */
    fun toggleSelection(id: String) {
        _selectedIds.update { cur ->
            if (cur.contains(id)) cur - id else cur + id
        }
    }

    /**
     * onSuccess runs only when the response code is 0, after shareInfo is set.
     */
    fun loadShareInfo(onSuccess: (() -> Unit)? = null) {
        if (shareToken.isBlank()) return
        viewModelScope.launch {
            _loading.value = true
            try {
                val resp = ApiClient.mediaShareApi.getShareInfo(shareToken)
                if (resp.code == 0) {
                    _shareInfo.value = resp.data
                    onSuccess?.invoke()
                } else _alertMessage.value = resp.msg ?: "加载失败"
            } catch (e: Exception) {
                _alertMessage.value = "加载失败: ${e.message}"
            } finally {
                _loading.value = false
            }
        }
    }

    fun loadMedia(refresh: Boolean = true) {
        if (shareToken.isBlank()) return
        viewModelScope.launch {
            // The guard is checked inside the coroutine, so a call made while any load, including
            // loadShareInfo, holds the flag does nothing.
            if (_loading.value) return@launch
            val page = if (refresh) 1 else currentPage
            // Every page raises the loading flag, so an append in flight also stops a second one.
            _loading.value = true
            try {
                val resp = ApiClient.mediaShareApi.getShareMediaPage(shareToken, page, pageSize)
                // A non-zero code leaves the list, page and hasMore unchanged and raises no alert.
                if (resp.code == 0 && resp.data != null) {
                    val items = (resp.data.list ?: emptyList()).map { it.toHomeMediaItem() }
                    _mediaList.value = if (refresh) items else _mediaList.value + items
                    // With a total of 45 and pages of 20, sizes 20 and 40 keep hasMore true and 45
                    // sets it false; a null total gives false.
                    _hasMore.value = (_mediaList.value.size < (resp.data.total ?: 0))
                    currentPage = page + 1
                }
            } catch (e: Exception) {
                _alertMessage.value = "加载失败: ${e.message}"
            } finally {
                _loading.value = false
            }
        }
    }

    fun addMedias(mediaIds: List<Int>, onSuccess: () -> Unit) {
        val info = _shareInfo.value ?: return
        val shareId = info.shareId ?: return
        viewModelScope.launch {
            try {
                val resp = ApiClient.mediaShareApi.addMedias(
                    MediaShareAddMediasRequest(shareId, mediaIds)
                )
                // loadMedia only launches the reload, so onSuccess runs before the new list
                // arrives.
                if (resp.code == 0) { loadMedia(refresh = true); onSuccess() }
                else _alertMessage.value = resp.msg ?: "添加失败"
            } catch (e: Exception) {
                _alertMessage.value = "添加失败: ${e.message}"
            }
        }
    }

    fun removeMedias(mediaIds: List<Int>, onSuccess: () -> Unit) {
        val info = _shareInfo.value ?: return
        val shareId = info.shareId ?: return
        viewModelScope.launch {
            try {
                val resp = ApiClient.mediaShareApi.removeMedias(
                    MediaShareRemoveMediasRequest(shareId, mediaIds)
                )
                if (resp.code == 0) {
                    loadMedia(refresh = true)
                    // Clears edit mode and selection, because the removed IDs no longer exist in
                    // the list.
                    setEditMode(false)
                    onSuccess()
                } else _alertMessage.value = resp.msg ?: "移除失败"
            } catch (e: Exception) {
                _alertMessage.value = "移除失败: ${e.message}"
            }
        }
    }

    /** 将分享的媒体保存到当前用户相册。空的 ID 列表以 null 提交。 */
    fun saveToMyPhotos(
        mediaIds: List<Int>?,
        albumIds: List<Int>?,
        tagIds: List<Int>?,
        onSuccess: () -> Unit
    ) {
        // Unlike the other writes, this needs no shareInfo; it sends only shareToken and never
        // touches the loading flag.
        viewModelScope.launch {
            try {
                val resp = ApiClient.mediaShareApi.saveToMyPhotos(
                    MediaShareSaveToMyPhotosRequest(
                        shareToken,
                        mediaIds?.takeIf { it.isNotEmpty() },
                        albumIds?.takeIf { it.isNotEmpty() },
                        tagIds?.takeIf { it.isNotEmpty() }
                    )
                )
                if (resp.code == 0) {
                    // Success is reported through the same alert flow that errors use.
                    _alertMessage.value = "已提交，正在保存到您的相册"
                    onSuccess()
                } else _alertMessage.value = resp.msg ?: "保存失败"
            } catch (e: Exception) {
                _alertMessage.value = "保存失败: ${e.message}"
            }
        }
    }
}
