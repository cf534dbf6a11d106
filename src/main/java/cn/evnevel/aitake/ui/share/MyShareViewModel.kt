/*
 * Backs a screen with two paged lists, shares the user created and shares the user visited, each
 * exposed as a read-only StateFlow with its own loading flag and server total. Each load function
 * launches in viewModelScope, fetches one page and either replaces its list on refresh or appends
 * to it, then advances its own page counter. The delete functions call the API and, on code 0,
 * drop the matching item from the local list before invoking the success callback. Access records
 * are handed only to a callback and never stored here.
 */
package cn.evnevel.aitake.ui.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaShareAccessRecordDto
import cn.evnevel.aitake.data.api.MediaShareMyShareItemDto
import cn.evnevel.aitake.data.api.MediaShareMyVisitItemDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 我的分享 ViewModel：查看“我分享的”和“我访问的” */
class MyShareViewModel : ViewModel() {
    
    // 我创建的分享
    private val _myShares = MutableStateFlow<List<MediaShareMyShareItemDto>>(emptyList())
    val myShares: StateFlow<List<MediaShareMyShareItemDto>> = _myShares.asStateFlow()
    
    // 我访问的分享
    private val _myVisits = MutableStateFlow<List<MediaShareMyVisitItemDto>>(emptyList())
    val myVisits: StateFlow<List<MediaShareMyVisitItemDto>> = _myVisits.asStateFlow()
    
    // 加载状态
    private val _loadingShares = MutableStateFlow(false)
    val loadingShares: StateFlow<Boolean> = _loadingShares.asStateFlow()
    
    private val _loadingVisits = MutableStateFlow(false)
    val loadingVisits: StateFlow<Boolean> = _loadingVisits.asStateFlow()
    
    // 总数
    private val _totalShares = MutableStateFlow(0)
    val totalShares: StateFlow<Int> = _totalShares.asStateFlow()
    
    private val _totalVisits = MutableStateFlow(0)
    val totalVisits: StateFlow<Int> = _totalVisits.asStateFlow()
    
    // 分页
    private var sharesPage = 1
    /**
     * visitsPage, like sharesPage above, holds the next page to request on load-more; both start
     * at 1 and advance only after a successful response with data.
     */
    private var visitsPage = 1
    /**
     * One page size serves both lists and is sent with every paged request.
     */
    private val pageSize = 20

    /** 加载我创建的分享 */
    fun loadMyShares(refresh: Boolean = true) {
        viewModelScope.launch {
            // Every page sets this flag, so this guard skips a call while any page is in flight and
            // a second load-more cannot fetch and append the same page again.
            if (_loadingShares.value) return@launch
            
            // Refresh always asks for page 1; load-more uses the stored counter, so after a
            // successful refresh sharesPage is 2 and the next load-more requests page 2.
            val currentPage = if (refresh) 1 else sharesPage
            _loadingShares.value = true
            
            // Exceptions are caught here, and a failure or a nonzero code leaves the list, total
            // and page counter unchanged with no error reported to the UI.
            runCatching {
                ApiClient.mediaShareApi.getMyShares(
                    pageNo = currentPage,
                    pageSize = pageSize
                )
            }.onSuccess { resp ->
                if (resp.code == 0) {
                    resp.data?.let { page ->
                        val newList = page.list ?: emptyList()
                        // For example, 20 held items plus a load-more page of 20 gives 40, while a
                        // refresh discards the old items.
                        _myShares.value = if (refresh) newList else _myShares.value + newList
                        // A missing total is stored as 0.
                        _totalShares.value = page.total ?: 0
                        sharesPage = currentPage + 1
                    }
                }
            }
            
            // This runs after success and failure alike, so the flag always clears and the next
            // load can proceed.
            _loadingShares.value = false
        }
    }

    /** 加载我访问的分享 */
    fun loadMyVisits(refresh: Boolean = true) {
        viewModelScope.launch {
            // Same in-flight guard as for shares, kept separately so the two lists can load at the
            // same time.
            if (_loadingVisits.value) return@launch
            
            val currentPage = if (refresh) 1 else visitsPage
            _loadingVisits.value = true
            
            runCatching {
                ApiClient.mediaShareApi.getMyVisits(
                    pageNo = currentPage,
                    pageSize = pageSize
                )
            }.onSuccess { resp ->
                if (resp.code == 0) {
                    resp.data?.let { page ->
                        val newList = page.list ?: emptyList()
                        // Append and replace follow the same rules as the shares list.
                        _myVisits.value = if (refresh) newList else _myVisits.value + newList
                        _totalVisits.value = page.total ?: 0
                        visitsPage = currentPage + 1
                    }
                }
            }
            
            _loadingVisits.value = false
        }
    }

    /** 删除分享（撤销） */
    fun deleteShare(shareId: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                ApiClient.mediaShareApi.deleteShare(shareId)
            }.onSuccess { resp ->
                if (resp.code == 0) {
                    // The item leaves the local list only after the server confirms; items with a
                    // null id are compared as 0.
                    _myShares.value = _myShares.value.filterNot { (it.id ?: 0) == shareId }
                    onSuccess()
                } else {
                    // The server message is passed on when present, otherwise a fixed fallback
                    // text.
                    onError(resp.msg ?: "删除失败")
                }
            }.onFailure { e ->
                onError("删除失败: ${e.message}")
            }
        }
    }

    /** 删除访问记录 */
    fun deleteVisit(relationId: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            runCatching {
                ApiClient.mediaShareApi.deleteVisit(relationId)
            }.onSuccess { resp ->
                if (resp.code == 0) {
                    // The visit item's id is matched against relationId.
                    _myVisits.value = _myVisits.value.filterNot { (it.id ?: 0) == relationId }
                    onSuccess()
                } else {
                    onError(resp.msg ?: "删除失败")
                }
            }.onFailure { e ->
                onError("删除失败: ${e.message}")
            }
        }
    }

    /** 加载分享访问记录 */
    fun loadAccessRecords(shareId: Int, onResult: (List<MediaShareAccessRecordDto>) -> Unit) {
        viewModelScope.launch {
            runCatching {
                // Only the first page of up to 100 records is fetched; later pages are never
                // requested.
                ApiClient.mediaShareApi.getShareAccessRecordPage(
                    shareId = shareId,
                    pageNo = 1,
                    pageSize = 100
                )
            }.onSuccess { resp ->
                val page = resp.data
                // An error code, missing data and an exception all end in an empty list, so
                // callers cannot tell a failure from a share with no records.
                if (resp.code == 0 && page != null) {
                    onResult(page.list ?: emptyList())
                } else {
                    onResult(emptyList())
                }
            }.onFailure {
                onResult(emptyList())
            }
        }
    }
}
