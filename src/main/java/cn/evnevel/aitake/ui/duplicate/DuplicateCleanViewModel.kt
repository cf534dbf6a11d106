/*
 * Drives a duplicate-image cleanup screen. It fetches a page of duplicate groups, preselects one
 * image per group to keep, lets the user toggle those choices, then submits them and fetches the
 * next page. UI state is exposed as read-only StateFlows backed by private mutable ones. The
 * selection map is rebuilt on every successful non-empty load, and submitKeep reads it when its
 * coroutine runs. A load that returns no groups marks the cleanup as completed.
 */
package cn.evnevel.aitake.ui.duplicate

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.toHomeDuplicateGroup
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.BatchKeepDuplicateImageItem
import cn.evnevel.aitake.data.api.BatchKeepDuplicateImagesRequest
import cn.evnevel.aitake.data.model.HomeDuplicateGroup
import cn.evnevel.aitake.data.model.HomeDuplicateImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DuplicateCleanViewModel : ViewModel() {

    private val _groups = MutableStateFlow<List<HomeDuplicateGroup>>(emptyList())
    val groups: StateFlow<List<HomeDuplicateGroup>> = _groups.asStateFlow()

    private val _total = MutableStateFlow(0)
    val total: StateFlow<Int> = _total.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    private val _isCompleted = MutableStateFlow(false)
    val isCompleted: StateFlow<Boolean> = _isCompleted.asStateFlow()

    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    /**
     * Maps each group id to the image ids chosen to keep in that group. A group can map to an
     * empty list after the user deselects everything.
     */
    private val _selectedMap = MutableStateFlow<Map<Int, List<Int>>>(emptyMap())
    val selectedMap: StateFlow<Map<Int, List<Int>>> = _selectedMap.asStateFlow()

    private val pageSize = 10

    fun loadGroups(limit: Int = pageSize) {
        viewModelScope.launch {
            _loading.value = true
            try {
                val response = ApiClient.rogApi.getDuplicateImageGroups(limit)
                val dto = response.data
                // Groups whose conversion returns null are dropped, so total can differ from the
                // list size.
                val list = dto?.list.orEmpty().mapNotNull { it.toHomeDuplicateGroup() }
                _groups.value = list
                _total.value = dto?.total ?: 0

                // An empty page means nothing is left to clean, so completion is raised instead of
                // building a selection.
                if (list.isEmpty()) {
                    _isCompleted.value = true
                } else {
                    initDefaultSelection(list)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _groups.value = emptyList()
                _total.value = 0
                _alertMessage.value = "加载失败: ${e.message}"
            }
            // Reached after both the success path and the caught-failure path.
            _loading.value = false
        }
    }

    private fun initDefaultSelection(list: List<HomeDuplicateGroup>) {
        val result = mutableMapOf<Int, List<Int>>()
        list.forEach { group ->
            val earliestId = getEarliestImageId(group.images)
            result[group.groupId] = if (earliestId != null) listOf(earliestId) else emptyList()
        }
        _selectedMap.value = result
    }

    // Falls back to the first image when no image has a creation time.
    private fun getEarliestImageId(images: List<HomeDuplicateImage>): Int? {
        if (images.isEmpty()) return null
        val withFileCreate = images.filter { it.fileCreateTime != null }
        if (withFileCreate.isEmpty()) return images.first().imageId
        // minBy keeps the first of equal minimums. With times 5, 3, 3 the earlier image with time
        // 3 is chosen.
        return withFileCreate.minBy { it.fileCreateTime!! }.imageId
    }

    fun toggleSelection(groupId: Int, imageId: Int) {
        // Toggling works on a copy and stores a new map, so the StateFlow sees a changed value.
        // With selection [4], toggling 4 gives [] and toggling 7 gives [4, 7].
        val selected = _selectedMap.value[groupId]?.toMutableList() ?: mutableListOf()
        val newSelected = if (selected.contains(imageId)) {
            selected.filter { it != imageId }
        } else {
            selected + imageId
        }
        _selectedMap.value = _selectedMap.value + (groupId to newSelected)
    }

    fun isSelected(groupId: Int, imageId: Int): Boolean {
        return _selectedMap.value[groupId]?.contains(imageId) ?: false
    }

    fun getSelectedCount(groupId: Int): Int {
        return _selectedMap.value[groupId]?.size ?: 0
    }

    fun submitKeep(onSuccess: () -> Unit) {
        val groupsList = _groups.value
        // With no groups it returns before launching, so submitting never changes.
        if (groupsList.isEmpty()) return

        viewModelScope.launch {
            _submitting.value = true
            try {
                val items = groupsList.map { group ->
                    BatchKeepDuplicateImageItem(
                        group.groupId,
                        _selectedMap.value[group.groupId]?.takeIf { it.isNotEmpty() }
                    )
                }

                val resp = ApiClient.rogApi.keepDuplicateImages(BatchKeepDuplicateImagesRequest(items))
                // A code of 0 counts as success. onSuccess runs before the next page is requested.
                if (resp.code == 0) {
                    onSuccess()
                    loadNextBatch()
                } else {
                    // Falls back to a generic message when the response carries none.
                    _alertMessage.value = resp.msg ?: "处理失败"
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _alertMessage.value = "处理失败: ${e.message}"
            }
            _submitting.value = false
        }
    }

    private fun loadNextBatch() {
        // Clears the old page and its selection before reloading, so stale groups are not shown or
        // resubmitted while the fetch runs.
        _groups.value = emptyList()
        _selectedMap.value = emptyMap()
        loadGroups(pageSize)
    }

    fun clearAlert() {
        _alertMessage.value = null
    }
}
