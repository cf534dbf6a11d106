/*
 * Keeps the album list shown to the user in state flows and changes it through calls to
 * ApiClient.rogApi, each run in viewModelScope. loadAlbums fetches the first page of up to 50
 * albums and maps each DTO to AlbumInfo. Renames and deletes patch the current list in place.
 * Create, copy and cover changes reload the list using the current searchKeyword. Exceptions are
 * caught and turned into alertMessage text, which the UI reads and clears with clearAlert, and
 * each onSuccess callback runs before the list is patched or reloaded.
 */
package cn.evnevel.aitake.ui.album

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.api.AlbumCoverUpdateRequest
import cn.evnevel.aitake.data.api.AlbumTagUpdateRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyAlbumMediaRequest
import cn.evnevel.aitake.data.api.CreateAlbumRequest
import cn.evnevel.aitake.data.api.UpdateAlbumRequest
import cn.evnevel.aitake.data.model.HomeMediaPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumListViewModel : ViewModel() {

    private val _albumList = MutableStateFlow<List<AlbumInfo>>(emptyList())
    val albumList: StateFlow<List<AlbumInfo>> = _albumList.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    /**
     * This is writable from outside. Create, copy and cover changes read it so that their reload
     * repeats the current search rather than showing every album.
     */
    var searchKeyword: MutableStateFlow<String> = MutableStateFlow("")

    fun clearAlert() { _alertMessage.value = null }

    fun loadAlbums(refresh: Boolean = true, keyword: String? = null) {
        viewModelScope.launch {
            // A refresh over a non-empty list shows the pull-refresh indicator. A first load
            // (empty list) or a call with refresh = false shows the full loading state instead.
            if (refresh && _albumList.value.isNotEmpty()) {
                _isRefreshing.value = true
            } else {
                _loading.value = true
            }
            try {
                val response = ApiClient.rogApi.getAlbumInfoPage(
                    pageNo = 1,
                    pageSize = 50,
                    albumName = keyword
                )
                // A null page list replaces the current list with an empty one. A missing id
                // becomes 0 and a missing name becomes the placeholder. mediaCount falls back to
                // imageCount and then to 0, so mediaCount null with imageCount 7 gives 7. A
                // preview id such as 12.0 becomes "12", and a non-numeric id becomes an empty
                // string.
                _albumList.value = (response.data?.list ?: emptyList()).map { dto ->
                    AlbumInfo(
                        id = dto.id ?: 0,
                        albumName = dto.albumName ?: "未命名",
                        albumCover = dto.albumCover,
                        coverUserSet = dto.coverUserSet,
                        mediaCount = dto.mediaCount ?: dto.imageCount ?: 0,
                        imageCount = dto.imageCount,
                        videoCount = dto.videoCount,
                        previewMediaFiles = dto.previewMediaFiles?.map { pm ->
                            HomeMediaPreview(
                                id = (pm.id as? Number)?.toLong()?.toString() ?: "",
                                fileUrl = pm.fileUrl,
                                thumbnailUrl = pm.photoThumbUrl,
                                coverUrl = pm.coverUrl,
                                fileType = pm.fileType
                            )
                        },
                        shareLinkCount = dto.shareLinkCount,
                        sharedToGroupCount = dto.sharedToGroupCount
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _alertMessage.value = "加载失败: ${e.message}"
            }
            // Both flags are cleared after the try/catch, so the indicator stops on success and on
            // failure alike.
            _loading.value = false
            _isRefreshing.value = false
        }
    }

    fun createAlbum(albumName: String, albumDesc: String? = null, sequence: Int = 1, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val result = ApiClient.rogApi.createAlbum(
                    CreateAlbumRequest(
                        albumName = albumName.trim(),
                        albumDesc = albumDesc?.takeIf { it.isNotBlank() },
                        sequence = sequence
                    )
                )
                // Creation needs both code 0 and non-null data. The other mutations only check
                // that data is true.
                if (result.code != 0 || result.data == null) {
                    _alertMessage.value = result.msg ?: "创建失败"
                } else {
                    onSuccess()
                    // A keyword that is blank after trimming becomes null, so the reload is not
                    // filtered by name.
                    val keyword = searchKeyword.value.trim().takeIf { it.isNotEmpty() }
                    loadAlbums(true, keyword)
                }
            } catch (e: Exception) {
                _alertMessage.value = "创建失败: ${e.message}"
            }
        }
    }

    fun updateAlbum(id: Int, albumName: String, albumDesc: String? = null, sequence: Int = 1, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val result = ApiClient.rogApi.updateAlbum(
                    UpdateAlbumRequest(
                        id = id,
                        albumName = albumName.trim(),
                        albumDesc = albumDesc?.takeIf { it.isNotBlank() },
                        sequence = sequence
                    )
                )
                // Only the name is patched locally, trimmed to match what was sent. The
                // description and sequence are not kept in the list, and no reload happens.
                if (result.data == true) {
                    onSuccess()
                    _albumList.update { list ->
                        list.map { album -> if (album.id == id) album.copy(albumName = albumName.trim()) else album }
                    }
                } else {
                    _alertMessage.value = result.msg ?: "保存失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "保存失败: ${e.message}"
            }
        }
    }

    fun deleteAlbum(album: AlbumInfo, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val result = ApiClient.rogApi.deleteAlbum(album.id)
                if (result.data == true) {
                    onSuccess()
                    // The album is dropped from the local list by id without asking the server for
                    // a new page.
                    _albumList.update { list -> list.filter { it.id != album.id } }
                } else {
                    _alertMessage.value = result.msg ?: "删除失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "删除失败: ${e.message}"
            }
        }
    }

    fun copyAlbumMedia(sourceAlbumId: Int, targetAlbumId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val result = ApiClient.rogApi.copyAlbumMedia(
                    CopyAlbumMediaRequest(sourceAlbumId = sourceAlbumId, targetAlbumId = targetAlbumId)
                )
                if (result.data == true) {
                    onSuccess()
                    _alertMessage.value = "复制成功"
                    val keyword = searchKeyword.value.trim().takeIf { it.isNotEmpty() }
                    loadAlbums(true, keyword)
                } else {
                    _alertMessage.value = result.msg ?: "复制失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "复制失败: ${e.message}"
            }
        }
    }

    fun albumAddTags(albumId: Int, tagIds: List<Int>, onSuccess: () -> Unit) {
        // An empty tag list returns before any request, so no alert is set and onSuccess is never
        // called.
        if (tagIds.isEmpty()) return
        viewModelScope.launch {
            try {
                // Tag changes leave albumList untouched and only report the result through
                // alertMessage.
                val result = ApiClient.rogApi.albumAddTag(AlbumTagUpdateRequest(albumId, tagIds))
                if (result.data == true) {
                    _alertMessage.value = "添加成功"
                    onSuccess()
                } else {
                    _alertMessage.value = result.msg ?: "添加失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "添加失败: ${e.message}"
            }
        }
    }

    fun albumRemoveTags(albumId: Int, tagIds: List<Int>, onSuccess: () -> Unit) {
        if (tagIds.isEmpty()) return
        viewModelScope.launch {
            try {
                val result = ApiClient.rogApi.albumRemoveTag(AlbumTagUpdateRequest(albumId, tagIds))
                if (result.data == true) {
                    _alertMessage.value = "移除成功"
                    onSuccess()
                } else {
                    _alertMessage.value = result.msg ?: "移除失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "移除失败: ${e.message}"
            }
        }
    }

    /**
     * This runs in the caller's coroutine and returns the list directly instead of writing to
     * albumList. A failure yields an empty list, which looks the same as having no albums.
     * Previews are not mapped here.
     */
    suspend fun loadAlbumSelectList(): List<AlbumInfo> {
        return try {
            val result = ApiClient.rogApi.getAlbumSelectList()
            (result.data ?: emptyList()).map { dto ->
                AlbumInfo(
                    id = dto.id ?: 0,
                    albumName = dto.albumName ?: "未命名",
                    albumCover = dto.albumCover,
                    coverUserSet = dto.coverUserSet,
                    mediaCount = dto.mediaCount ?: dto.imageCount ?: 0,
                    imageCount = dto.imageCount,
                    videoCount = dto.videoCount,
                    previewMediaFiles = null
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun removeAlbumCover(albumId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                // After a successful removal the list is reloaded so the album's cover reflects
                // what the server now holds.
                val result = ApiClient.rogApi.removeAlbumCover(albumId)
                if (result.data == true) {
                    onSuccess()
                    val keyword = searchKeyword.value.trim().takeIf { it.isNotEmpty() }
                    loadAlbums(true, keyword)
                } else {
                    _alertMessage.value = result.msg ?: "移除封面失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "移除封面失败: ${e.message}"
            }
        }
    }

    fun updateAlbumCover(albumId: Int, coverMediaIds: List<Int>, onSuccess: () -> Unit) {
        // An empty id list returns without a request or any alert.
        if (coverMediaIds.isEmpty()) return
        viewModelScope.launch {
            try {
                // At most the first four ids are sent, so six selected ids send only the first
                // four.
                val ids = coverMediaIds.take(4)
                val result = ApiClient.rogApi.updateAlbumCover(
                    AlbumCoverUpdateRequest(id = albumId, coverMediaIds = ids)
                )
                if (result.data == true) {
                    onSuccess()
                    val keyword = searchKeyword.value.trim().takeIf { it.isNotEmpty() }
                    // The new cover comes from the server on reload rather than being built
                    // locally from the chosen ids.
                    loadAlbums(true, keyword)
                } else {
                    _alertMessage.value = result.msg ?: "设置封面失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "设置封面失败: ${e.message}"
            }
        }
    }
}
