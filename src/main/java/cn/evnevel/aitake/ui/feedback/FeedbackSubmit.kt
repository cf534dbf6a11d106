/*
 * Submits feedback and reports the outcome in a snackbar; on success it clears the content and
 * contact fields and reloads the list via loadList.
 */
package cn.evnevel.aitake.ui.feedback

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.FeedbackItemDto
import cn.evnevel.aitake.data.api.FeedbackSubmitRequest
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitFeedback(
    trimContent: String,
    snackbarHostState: SnackbarHostState,
    submitting: MutableState<Boolean>,
    type: MutableState<String>,
    contact: MutableState<String>,
    content: MutableState<String>,
    scope: CoroutineScope,
    loadingList: MutableState<Boolean>,
    list: MutableState<List<FeedbackItemDto>>,
) {
    // Raised before the request and lowered after the try block, so the button shows progress
    // meanwhile.
    submitting.value = true

    try {
        // A blank contact is sent as null; content is the caller's trimmed text.
        val result = ApiClient.rogApi.submitFeedback(
            FeedbackSubmitRequest(
                type = type.value,
                content = trimContent,
                contact = contact.value.ifBlank { null },
            ),
        )

        if (!result.isSuccess) {
            snackbarHostState.showSnackbar(
                result.msg ?: "提交失败",
            )
        } else {
            content.value = ""
            contact.value = ""
            snackbarHostState.showSnackbar("提交成功")

            // 重新加载列表
            loadList(scope, snackbarHostState, { loadingList.value = true }, { loadingList.value = false }, { list.value = it })
        }
    } catch (_: Exception) {
        // Any thrown exception ends here with a generic message, and the fields keep their values.
        snackbarHostState.showSnackbar("提交失败，请稍后重试")
    }
    submitting.value = false
}
