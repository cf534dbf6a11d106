/*
 * Keeps a paged, searchable list of tags and the screen state around it, and exposes them as
 * read-only StateFlows. loadTags fetches one page at a time from ApiClient.rogApi. On a refresh it
 * replaces the list; otherwise it appends. currentPage, hasMore, loading and refreshPending decide
 * when a load may run. createTag reloads from page one on success, while updateTag and deleteTag
 * change the held list in place. Every failure, whether an unsuccessful reply or a thrown
 * exception, becomes a message in alertMessage until clearAlert is called.
 */
package cn.evnevel.aitake.ui.tag

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CreateMediaFileTagRequest
import cn.evnevel.aitake.data.api.UpdateMediaFileTagRequest
import cn.evnevel.aitake.data.model.TagPageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TagListViewModel : ViewModel() {

    private val _tagList = MutableStateFlow<List<TagPageItem>>(emptyList())
    val tagList: StateFlow<List<TagPageItem>> = _tagList.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /**
     * Next page to request, counting from 1. A refresh resets it to 1, and it moves forward only
     * after a page loads successfully.
     */
    private var currentPage = 1
    private val pageSize = 10
    /**
     * Read on each load, and a null or blank value sends no name filter. A change shows only from
     * the next load, so a refresh is needed to restart from page one.
     */
    var searchName: String? = null
    /** A refresh asked for while a load was in flight. */
    private var refreshPending = false

    fun clearAlert() { _alertMessage.value = null }

    fun loadTags(refresh: Boolean = true) {
        viewModelScope.launch {
            // The check runs inside the coroutine, so a call made while a load is in flight is
            // dropped; a refresh is kept and runs once that load ends.
            if (_loading.value) { if (refresh) refreshPending = true; return@launch }
            if (refresh) {
                _refreshing.value = true
                currentPage = 1
                _hasMore.value = true
            }
            // Only a non-refresh call can stop here, because a refresh has just set hasMore to
            // true. This ends paging once the last page has been seen.
            if (!_hasMore.value && !refresh) return@launch

            _loading.value = true
            try {
                val result = ApiClient.rogApi.getMediaFileTagPage(
                    currentPage,
                    pageSize,
                    searchName?.takeIf { it.isNotBlank() }
                )
                if (result.code == 0 && result.data != null) {
                    val data = result.data
                    val items = data.list ?: emptyList()
                    _tagList.value = if (refresh) items else _tagList.value + items
                    val total = data.total ?: 0
                    // Compares the items held with the server total. With total 25 and pageSize
                    // 10, successive pages hold 10, 20 and 25 items, and after the third, 25 < 25
                    // is false. A missing total counts as 0, which stops paging at once.
                    _hasMore.value = _tagList.value.size < total
                    currentPage++
                } else {
                    _alertMessage.value = result.msg ?: "加载失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "加载失败: ${e.message}"
            }
            // Reached after success and failure alike. Clearing loading before the check below
            // lets the pending refresh get past the in-flight guard.
            _loading.value = false
            _refreshing.value = false
            // The pending refresh is launched as a new coroutine, so it starts after this one has
            // finished.
            if (refreshPending) { refreshPending = false; loadTags(refresh = true) }
        }
    }

    fun createTag(name: String, color: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val result = ApiClient.rogApi.createMediaFileTag(
                    CreateMediaFileTagRequest(name, color)
                )
                if (result.code == 0) {
                    onSuccess()
                    // If a load is still running, this refresh runs once it ends.
                    loadTags(refresh = true)
                } else {
                    _alertMessage.value = result.msg ?: "创建失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "创建失败: ${e.message}"
            }
        }
    }

    fun updateTag(id: Int, name: String, color: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val result = ApiClient.rogApi.updateMediaFileTag(
                    UpdateMediaFileTagRequest(id, name, color)
                )
                // Success here means data is true, unlike createTag, which checks code 0. The item
                // is patched where it sits instead of reloading the list, so positions and paging
                // stay as they were.
                if (result.data == true) {
                    _tagList.update { list ->
                        list.map { if (it.id == id) it.copy(name = name, color = color) else it }
                    }
                    onSuccess()
                } else {
                    _alertMessage.value = result.msg ?: "保存失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "保存失败: ${e.message}"
            }
        }
    }

    fun deleteTag(id: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val result = ApiClient.rogApi.deleteMediaFileTag(id)
                if (result.data == true) {
                    // Removes the item locally without reloading. The total behind hasMore is not
                    // fetched again.
                    _tagList.update { list -> list.filter { it.id != id } }
                    onSuccess()
                } else {
                    _alertMessage.value = result.msg ?: "删除失败"
                }
            } catch (e: Exception) {
                _alertMessage.value = "删除失败: ${e.message}"
            }
        }
    }
}
