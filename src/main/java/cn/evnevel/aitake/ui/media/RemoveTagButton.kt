/*
 * Renders a text button that, when clicked, launches removeTagAndRefresh in the given scope with
 * the media, tag, callback, detail and pending state it received.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.MediaFileTagInfoDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RemoveTagButton(
    scope: CoroutineScope,
    mediaId: Int,
    tagId: Int?,
    onRemoveTagSuccess: (() -> Unit)?,
    detail: MutableState<MediaFileDetailDto?>,
    pendingRemoveTag: MutableState<MediaFileTagInfoDto?>
) {
    // The request runs in the passed scope, so it lasts only as long as that scope stays active.
    TextButton(
        onClick = { scope.launch { removeTagAndRefresh(mediaId, tagId, onRemoveTagSuccess, scope, detail, pendingRemoveTag) } }
    ) { Text("移除") }
}
