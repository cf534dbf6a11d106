/*
 * Fires a coroutine on the given scope and returns before the request finishes, so the caller
 * learns the outcome only through detail, alertMsg, showAddTag and onSuccess.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 为当前媒体文件批量添加标签。
 *
 * 成功时刷新 detail 并回调 onSuccess，失败时写入 alertMsg 提示；
 * 结束后关闭添加标签面板。
 */
internal fun MediaManageSheetAddTag(
    scope: CoroutineScope,
    mediaId: Int,
    toAdd: List<Int>,
    onSuccess: () -> Unit,
    detail: MutableState<MediaFileDetailDto?>,
    alertMsg: MutableState<String>,
    showAddTag: MutableState<Boolean>,
) {
    scope.launch {
        try {
            // The request carries exactly one media id plus whatever tag ids are in toAdd, sent
            // unchanged even when the list is empty.
            val res = ApiClient.rogApi.addTag(
                MediaFileTagUpdateRequest(
                    listOf(mediaId),
                    toAdd,
                )
            )
            if (res.data == true) {
                refreshDetail(scope, mediaId, detail)
                // Runs only after refreshDetail returns, and never when data is false or null.
                onSuccess()
            } else alertMsg.value = res.msg ?: "添加失败"
        } catch (e: Exception) { alertMsg.value = "添加失败: ${e.message}" }
        // Sits outside the try, so the panel closes after success, a server failure message or a
        // caught exception alike.
        showAddTag.value = false
    }
}
