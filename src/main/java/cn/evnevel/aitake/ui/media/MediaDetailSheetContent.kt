/*
 * Renders the body of a media detail sheet from state that the caller owns and passes in. It shows
 * a header with a close button, then exactly one of three views: a spinner, an error message or
 * the loaded detail. The detail view shows a preview, the file name, size, resolution and
 * duration, capture and upload times, and album and tag chips. Tapping a chip that has an id only
 * stores it in pendingRemoveAlbum or pendingRemoveTag, so confirming and removing it is left to
 * whoever observes those states. When a sourceTagId is given, a button calls the remote removeTag
 * endpoint for this one media item and tag, setting removingTag for the length of the request.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileAlbumInfoDto
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.MediaFileTagInfoDto
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every piece of state arrives as a MutableState hoisted by the caller. This function reads
 * loading, error and detail. It writes error, removingTag and the two pending fields. It is
 * declared on ColumnScope so it can be placed inside the caller's sheet column.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun ColumnScope.MediaDetailSheetContent(
    mediaId: Int,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<MediaFileDetailDto?>,
    removingTag: MutableState<Boolean>,
    pendingRemoveAlbum: MutableState<MediaFileAlbumInfoDto?>,
    pendingRemoveTag: MutableState<MediaFileTagInfoDto?>,
    sourceTagId: Int?,
    sourceTagName: String?,
    onDismiss: () -> Unit,
    onRemoveTagSuccess: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .padding(bottom = 32.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("详情信息", style = MaterialTheme.typography.titleLarge, color = aitakeTextPrimary)
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭") }
        }
        Spacer(Modifier.height(16.dp))
        // The order of the branches sets priority: loading hides everything else, and a set error
        // hides any detail already loaded. So a failed removeTag call below replaces the detail
        // view with its message.
        when {
            loading.value -> {
                Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            error.value != null -> {
                Text(error.value!!, color = MaterialTheme.colorScheme.error)
            }
            detail.value != null -> {
                val item = detail.value!!
                // The preview tries the full file URL first, then the photo thumbnail, then the
                // generic thumbnail. The elvis chain only skips nulls, so an empty fileUrl ends
                // the chain, and isNullOrEmpty then hides the image.
                val previewUrl = item.fileUrl ?: item.photoThumbUrl ?: item.thumbnailUrl
                if (!previewUrl.isNullOrEmpty()) {
                    AsyncImage(
                        model = previewUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(200.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Spacer(Modifier.height(16.dp))
                InfoRow("文件名", item.fileName)
                // Only fields that are present add a part, so metaParts may hold zero to three
                // entries. Resolution is added only when width and height are both non-null.
                val metaParts = buildList<String> {
                    if (item.fileSize != null) add(formatFileSize(item.fileSize))
                    if (item.width != null && item.height != null) add("${item.width} × ${item.height}")
                    // Duration is treated as whole seconds and shown as minutes:seconds with the
                    // seconds padded to two digits. For example, 125 becomes 2:05 and 3725 becomes
                    // 62:05, because minutes are never split into hours. A zero duration is left
                    // out.
                    if (item.duration != null && item.duration > 0) {
                        val minutes = item.duration / 60
                        val seconds = item.duration % 60
                        add("$minutes:${seconds.toString().padStart(2, '0')}")
                    }
                }
                if (metaParts.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A dot separator is drawn before every part except the first, so a single
                        // part shows with no separator.
                        metaParts.forEachIndexed { index, part ->
                            if (index > 0) {
                                Text("·", style = MaterialTheme.typography.bodyMedium, color = aitakeTextTertiary)
                            }
                            Text(
                                text = part,
                                style = MaterialTheme.typography.bodyMedium,
                                color = aitakeTextPrimary,
                            )
                        }
                    }
                }
                // A non-blank label from the server is preferred. Otherwise the raw timestamp goes
                // through Date(long), which reads it as epoch milliseconds, and is formatted in
                // the device's default locale and time zone.
                val captureTime = item.fileCreateTimeLabel?.takeIf { it.isNotBlank() }
                    ?: item.fileCreateTime?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(it)) }
                val uploadTime = item.createTimeLabel?.takeIf { it.isNotBlank() }
                    ?: item.createTime?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(it)) }
                // Each time row is skipped when both its label and its timestamp are missing.
                if (captureTime != null) InfoRow("拍照时间", captureTime)
                if (uploadTime != null) InfoRow("上传时间", uploadTime)
                item.albums?.takeIf { it.isNotEmpty() }?.let { albums ->
                    Spacer(Modifier.height(8.dp))
                    Text("所属相册", style = MaterialTheme.typography.bodyMedium, color = aitakeTextSecondary)
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Album chips are always drawn as selected. A chip whose id is null does
                        // nothing on tap and falls back to showing its id in the label.
                        albums.forEach { album ->
                            AitakeSelectableChip(
                                selected = true,
                                onClick = { if (album.id != null) pendingRemoveAlbum.value = album },
                                label = { Text(album.name ?: "相册 ${album.id}") },
                            )
                        }
                    }
                }
                item.tags?.takeIf { it.isNotEmpty() }?.let { tags ->
                    Spacer(Modifier.height(8.dp))
                    Text("标签", style = MaterialTheme.typography.bodyMedium, color = aitakeTextSecondary)
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tags follow the same pattern as albums: a tap only records the tag as
                        // pending removal, and only when it has an id.
                        tags.forEach { tag ->
                            val label = tag.name
                            AitakeSelectableChip(
                                selected = true,
                                onClick = {
                                    if (tag.id != null) pendingRemoveTag.value = tag
                                },
                                label = {
                                    Text(
                                        label ?: "标签 ${tag.id}",
                                    )
                                },
                            )
                        }
                    }
                }
                // The remove button appears only when the sheet was opened from a tag. It acts on
                // that source tag, not on any chip the user tapped.
                if (sourceTagId != null) {
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = {
                            removingTag.value = true
                            scope.launch {
                                try {
                                    // Both lists hold a single entry: this sheet's mediaId and the
                                    // source tag id.
                                    ApiClient.rogApi.removeTag(
                                        MediaFileTagUpdateRequest(listOf(mediaId), listOf(sourceTagId)),
                                    )
                                    // On success, the flag is cleared first, then the sheet is
                                    // dismissed, and only then is the caller told the removal
                                    // succeeded.
                                    removingTag.value = false
                                    onDismiss()
                                    onRemoveTagSuccess()
                                } catch (e: Exception) {
                                    // The exception message goes into the shared error state,
                                    // which switches the sheet to its error branch.
                                    error.value = e.message
                                    removingTag.value = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !removingTag.value,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    ) {
                        // While the request runs, a small spinner takes the place of the label
                        // inside the disabled button.
                        if (removingTag.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("从「$sourceTagName」移除")
                        }
                    }
                }
            }
        }
    }
}
