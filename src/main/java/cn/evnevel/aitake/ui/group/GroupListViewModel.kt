/*
 * Holds the UI state for a list of groups and their album previews, fetched through
 * ApiClient.groupApi and exposed as read-only StateFlows. loadGroups fetches the groups, maps them
 * to GroupInfo and then calls loadPreviews. loadPreviews clears all paging state and launches one
 * coroutine per group to fetch album page 1. loadMoreAlbums appends the next page for a single
 * group. It reads the current page from albumPageMap and uses _albumLoadingMore to skip a group
 * that already has a request running. refreshPreviews rebuilds minimal DTOs from the current
 * groups so previews can reload without fetching the groups again.
 */
package cn.evnevel.aitake.ui.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.GroupAlbumInfoDto
import cn.evnevel.aitake.data.api.GroupInfoDto
import cn.evnevel.aitake.data.api.GroupMediaFileDto
import cn.evnevel.aitake.data.api.GroupMemberDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupListViewModel : ViewModel() {

    private val _groups = MutableStateFlow<List<GroupInfo>>(emptyList())
    val groups: StateFlow<List<GroupInfo>> = _groups.asStateFlow()

    /**
     * Keyed by group id; each group's list grows as loadMoreAlbums appends later pages.
     */
    internal val _albumPreviews = MutableStateFlow<Map<Int, List<GroupAlbumPreview>>>(emptyMap())
    val albumPreviews: StateFlow<Map<Int, List<GroupAlbumPreview>>> = _albumPreviews.asStateFlow()

    /**
     * True for a group while its loaded album count is below the server total, e.g. 6 loaded of a
     * total of 14 gives true.
     */
    internal val _albumHasMore = MutableStateFlow<Map<Int, Boolean>>(emptyMap())
    val albumHasMore: StateFlow<Map<Int, Boolean>> = _albumHasMore.asStateFlow()

    /**
     * Ids of groups whose loadMoreAlbums request is still running.
     */
    private val _albumLoadingMore = MutableStateFlow<Set<Int>>(emptySet())
    val albumLoadingMore: StateFlow<Set<Int>> = _albumLoadingMore.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    internal val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    fun clearAlert() { _alertMessage.value = null }

    // 每个群已加载到的相册页码
    internal val albumPageMap = mutableMapOf<Int, Int>()
    /**
     * Sent as the page size for both the first-page and the later-page requests.
     */
    internal val albumPageSize = 6

    fun loadGroups() {
        viewModelScope.launch {
            // Shows the refresh indicator when groups are already on screen, otherwise the full
            // loading indicator. Both flags are cleared below whether the call succeeds, returns
            // an error code or throws.
            if (_groups.value.isNotEmpty()) _isRefreshing.value = true else _loading.value = true
            try {
                val result = ApiClient.groupApi.getMyGroups()
                if (result.code == 0) {
                    val rawGroups = result.data ?: emptyList()
                    val groups = rawGroups.map { it.toGroupInfo() }
                    _groups.value = groups
                    // 并发加载每个群的相册预览
                    loadPreviews(rawGroups)
                } else {
                    // A non-zero code shows the server message, or a fixed fallback when the
                    // message is null.
                    _alertMessage.value = result.msg ?: "加载失败"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _alertMessage.value = "加载失败: ${e.message}"
            }
            _loading.value = false
            _isRefreshing.value = false
        }
    }

    private fun loadPreviews(groups: List<GroupInfoDto>) {
        // 重置分页记录
        albumPageMap.clear()
        // The maps start empty and then fill in as each group's request finishes, in whatever
        // order they complete.
        _albumPreviews.value = emptyMap()
        _albumHasMore.value = emptyMap()
        for (group in groups) {
            val gid = group.id
            // Each group's request runs on its own. A failure is swallowed and leaves that group
            // with no entry in either map and no recorded page.
            viewModelScope.launch {
                try {
                    val result = ApiClient.groupApi.getGroupAlbumPage(gid, 1, albumPageSize)
                    if (result.code == 0 && result.data != null) {
                        val page = result.data
                        val albums = (page.list ?: emptyList()).map { it.toAlbumPreview() }
                        _albumPreviews.update { it + (gid to albums) }
                        // With 6 albums and a total of 6 this gives false. A missing total counts
                        // as 0, which also gives false.
                        _albumHasMore.update { it + (gid to (albums.size < (page.total ?: 0))) }
                        albumPageMap[gid] = 1 // 已加载第1页
                    }
                } catch (_: Exception) {}
            }
        }
    }

    fun loadMoreAlbums(groupId: Int) {
        viewModelScope.launch {
            // Returns early when this group already has a page request in flight.
            if (_albumLoadingMore.value.contains(groupId)) return@launch
            // When no page is recorded, for example because the first page failed, page 1 is
            // assumed, so the request asks for page 2.
            val curPage = albumPageMap[groupId] ?: 1
            _albumLoadingMore.update { it + groupId }
            try {
                val result = ApiClient.groupApi.getGroupAlbumPage(groupId, curPage + 1, albumPageSize)
                if (result.code == 0 && result.data != null) {
                    val page = result.data
                    val newAlbums = (page.list ?: emptyList()).map { it.toAlbumPreview() }
                    _albumPreviews.update { prev ->
                        prev + (groupId to ((prev[groupId] ?: emptyList()) + newAlbums))
                    }
                    val total = page.total ?: 0
                    // Reads the merged list so the comparison counts every page loaded so far,
                    // e.g. 6 + 6 = 12 against a total of 14 stays true.
                    _albumHasMore.update { it + (groupId to ((_albumPreviews.value[groupId] ?: emptyList()).size < total)) }
                    // The page only advances on success, so a failed call asks for the same page
                    // the next time.
                    albumPageMap[groupId] = curPage + 1
                }
            } catch (_: Exception) {}
            // Runs after both success and a caught failure, so the group can request again.
            _albumLoadingMore.update { it - groupId }
        }
    }

    /** 刷新所有群聊的相册预览 */
    fun refreshPreviews() {
        viewModelScope.launch {
            val currentGroups = _groups.value
            if (currentGroups.isEmpty()) return@launch
            // The remaining fields are passed as null. loadPreviews only reads the id, and a null
            // members list carries no member data.
            loadPreviews(currentGroups.map { g ->
                GroupInfoDto(id = g.id, name = g.name, description = g.description, myRole = g.myRole,
                    ownerId = g.ownerId, ownerMemberName = g.ownerMemberName, ownerNickname = g.ownerNickname,
                    myRoleName = null, ownerAvatar = null, ownerRoleName = null, members = null)
            })
        }
    }

    /**
     * A null name becomes a placeholder. Null members gives a count of 0 and empty lists. Each
     * name prefers memberName, then userNickname, then a placeholder.
     */
    private fun GroupInfoDto.toGroupInfo(): GroupInfo = GroupInfo(
        id = id,
        name = name ?: "未命名",
        description = description,
        myRole = myRole,
        ownerId = ownerId,
        ownerMemberName = ownerMemberName,
        ownerNickname = ownerNickname,
        memberCount = members?.size ?: 0,
        memberNames = members?.map { it.memberName ?: it.userNickname ?: "未知" } ?: emptyList(),
        members = members?.map { it.toMemberInfo() } ?: emptyList()
    )

    private fun GroupMemberDto.toMemberInfo(): GroupMemberInfo = GroupMemberInfo(
        id = id,
        userId = userId,
        memberName = memberName,
        userNickname = userNickname,
        userAvatar = userAvatar,
        role = role,
        roleName = roleName
    )

    /**
     * The count prefers mediaCount and falls back to imageCount, then 0. A missing id becomes 0.
     */
    internal fun GroupAlbumInfoDto.toAlbumPreview(): GroupAlbumPreview = GroupAlbumPreview(
        id = id ?: 0,
        albumName = albumName ?: "未命名",
        albumCover = albumCover,
        creator = creator,
        mediaCount = mediaCount ?: imageCount ?: 0,
        imageCount = imageCount,
        videoCount = videoCount,
        previewMediaFiles = previewMediaFiles?.map { it.toMediaPreview() }
    )

    private fun GroupMediaFileDto.toMediaPreview(): GroupMediaPreview = GroupMediaPreview(
        id = id ?: 0,
        creator = creator,
        fileUrl = fileUrl,
        photoThumbUrl = photoThumbUrl,
        fileType = fileType
    )

    /**
     * Returns value-to-label pairs and drops items missing either one. Null data or any exception
     * yields an empty list.
     */
    suspend fun getMemberRoleDict(): List<Pair<String, String>> {
        return try {
            val result = ApiClient.groupApi.getMemberRoleDict()
            result.data?.mapNotNull { item -> 
                val value = item.value ?: return@mapNotNull null
                val label = item.label ?: return@mapNotNull null
                value to label
            } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
