/*
 * Holds the invite screen's state as read-only StateFlows backed by private mutable ones, and runs
 * network calls in viewModelScope. loadInviteData fetches invite details into inviteData.
 * joinGroup refuses to run until that load has succeeded, then joins and sets hasJoined.
 * syncGroupPhotos copies a group's albums. All three write failures into one shared error flow,
 * and each call has its own loading flag.
 */
package cn.evnevel.aitake.ui.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyGroupAlbumsRequest
import cn.evnevel.aitake.data.api.JoinByLinkRequest

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 群组邀请页面ViewModel
 */
class GroupInviteViewModel : ViewModel() {
    
    /**
     * Stays null until a load returns a nonzero group id; while it is null, joinGroup does
     * nothing.
     */
    private val _inviteData = MutableStateFlow<InviteData?>(null)
    val inviteData: StateFlow<InviteData?> = _inviteData.asStateFlow()
    
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    
    /**
     * Load, join and sync all write to this single slot, so a later failure replaces an earlier
     * message; only the start of a load and clearError reset it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    private val _joinLoading = MutableStateFlow(false)
    val joinLoading: StateFlow<Boolean> = _joinLoading.asStateFlow()
    
    /**
     * Becomes true only after a successful join and is never reset here.
     */
    private val _hasJoined = MutableStateFlow(false)
    val hasJoined: StateFlow<Boolean> = _hasJoined.asStateFlow()
    
    private val _syncLoading = MutableStateFlow(false)
    val syncLoading: StateFlow<Boolean> = _syncLoading.asStateFlow()
    
    /**
     * 加载群组邀请信息
     * @param code 邀请码（链接中的代码）
     */
    fun loadInviteData(code: String) {
        // A blank code fails at once, with no request and no change to loading.
        if (code.isBlank()) {
            _error.value = "邀请码不能为空"
            return
        }
        
        viewModelScope.launch {
            _loading.value = true
            // Clears any earlier error so the screen does not keep showing an old failure during
            // the new fetch.
            _error.value = null
            
            try {
                val result = ApiClient.groupApi.getLinkData(code)
                
                // Success needs both code 0 and non-null data; code 0 with null data falls through
                // to the error branch.
                if (result.code == 0 && result.data != null) {
                    val inviteDtoData = result.data
                    // A missing groupId becomes 0, and 0 counts as failure: a response with
                    // groupId null sets the error message and leaves inviteData as it was.
                    val groupId = inviteDtoData.groupId ?: 0
                    if (groupId == 0) {
                        _error.value = result.msg ?: "获取邀请信息失败"
                    } else {
                        _inviteData.value = InviteData(
                            code = inviteDtoData.code ?: code,
                            inviteUserId = inviteDtoData.inviteUserId,
                            inviteUserName = inviteDtoData.inviteUserName,
                            groupId = groupId,
                            groupName = inviteDtoData.groupName
                        )
                    }

                } else {
                    _error.value = result.msg ?: "获取邀请信息失败"
                }
            } catch (e: Exception) {
                // The exception's message is used when present; the fixed text is used only when
                // it is null.
                _error.value = e.message ?: "加载邀请信息失败，请重试"
            } finally {
                // The finally block clears the flag on success, on failure and when an exception
                // is thrown.
                _loading.value = false
            }
        }
    }
    
    /**
     * 重试加载邀请信息
     */
    fun retryLoad(code: String) {
        loadInviteData(code)
    }
    
    /**
     * 加入群组
     * @param code 邀请码
     * @param onSuccess 加入成功回调
     */
    fun joinGroup(code: String, onSuccess: () -> Unit) {
        if (_inviteData.value == null) return
        // viewModelScope starts on Main.immediate, so a call from the main thread sets
        // _joinLoading before it returns, and a second tap is dropped here.
        if (code.isBlank() || _joinLoading.value) return
        
        viewModelScope.launch {
            _joinLoading.value = true
            
            try {
                val request = JoinByLinkRequest(
                    inviteCode = code,
                    role = "MEMBER"
                )
                
                val result = ApiClient.groupApi.joinByLink(request)
                
                if (result.code == 0) {
                    _hasJoined.value = true
                    // Runs after hasJoined is set but before the finally block clears joinLoading.
                    onSuccess()
                } else {
                    // A failed join keeps inviteData, so the user can try again.
                    _error.value = result.msg ?: "加入群组失败"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "加入群组失败，请重试"
            } finally {
                _joinLoading.value = false
            }
        }
    }
    
    /**
     * 同步群组照片到我的相册
     */
    fun syncGroupPhotos(groupId: Int, onSuccess: () -> Unit) {
        // There is no in-progress guard here, so every call launches its own request.
        viewModelScope.launch {
            _syncLoading.value = true
            
            try {
                // Widens the Int id to the Long the request expects.
                val request = CopyGroupAlbumsRequest(groupId = groupId.toLong())
                val result = ApiClient.groupApi.copyGroupAlbumsToMyAlbums(request)
                
                if (result.code == 0) {
                    onSuccess()
                } else {
                    _error.value = result.msg ?: "同步失败"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "同步失败，请重试"
            } finally {
                _syncLoading.value = false
            }
        }
    }
    
    /**
     * 清除错误信息
     */
    fun clearError() {
        _error.value = null
    }
}
