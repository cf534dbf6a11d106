/*
 * Shows a text button whose tap launches a coroutine on the given scope to remove one tag from one
 * media item, reporting success through detail and onSuccess and clearing the pending tag
 * afterwards.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.MediaFileTagInfoDto
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 从标签中移除按钮：成功后刷新 detail 并回调 onSuccess，最后清除待移除的标签。 */
@Composable
internal fun MediaManageSheetRemoveTagButton(
    scope: CoroutineScope,
    mediaId: Int,
    tagId: Int?,
    onSuccess: () -> Unit,
    detail: MutableState<MediaFileDetailDto?>,
    pendingRemoveTag: MutableState<MediaFileTagInfoDto?>,
) {
    TextButton(onClick = {
        scope.launch {
            try {
                // listOf(tagId) keeps a null tagId as a single null entry rather than producing an
                // empty list.
                val res = ApiClient.rogApi.removeTag(
                    MediaFileTagUpdateRequest(
                        listOf(mediaId),
                        listOf(tagId),
                    )
                )
                // A false or null result, like a caught exception, gives no feedback to the user
                // here.
                if (res.data == true) {
                    refreshDetail(scope, mediaId, detail)
                    onSuccess()
                }
            } catch (_: Exception) {}
            // Outside the try, so the confirmation state resets after every handled outcome.
            pendingRemoveTag.value = null
        }
    }) { Text("从标签中移除") }
}
