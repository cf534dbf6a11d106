package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileAlbumInfoDto
import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.MediaFileTagInfoDto
import cn.evnevel.aitake.data.api.SearchSimilarImagesRequest
import cn.evnevel.aitake.data.api.SimilarImageDto
import cn.evnevel.aitake.data.model.AlbumInfoDto
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.tag.TagSelectDialog
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads a media file's detail into [detail]; a failure leaves the shown detail as it was. */
internal fun refreshDetail(scope: CoroutineScope, mediaId: Int, detail: MutableState<MediaFileDetailDto?>) {
    scope.launch {
        try {
            ApiClient.rogApi.getMediaFile(mediaId).data?.let { detail.value = it }
        } catch (_: Exception) {
        }
    }
}

@Composable
internal fun AitakeSelectableChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = label)
}

@Composable
internal fun InfoRow(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = aitakeTextSecondary, modifier = Modifier.width(80.dp))
        Text(value ?: "-", color = aitakeTextPrimary)
    }
}

internal fun formatFileSize(bytes: Int): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * 素材详情：信息、所属相册与标签（点选后确认移除），并可添加标签、加入相册。
 * [onChanged] 在素材的相册或标签改变后回调。
 */
@Composable
internal fun MediaDetailSheet(
    mediaId: Int,
    onDismiss: () -> Unit,
    onChanged: () -> Unit = {},
    sourceTagId: Int? = null,
    sourceTagName: String? = null,
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<MediaFileDetailDto?>(null) }
    val removingTag = remember { mutableStateOf(false) }
    val pendingRemoveAlbum = remember { mutableStateOf<MediaFileAlbumInfoDto?>(null) }
    val pendingRemoveTag = remember { mutableStateOf<MediaFileTagInfoDto?>(null) }
    val showAddTag = remember { mutableStateOf(false) }
    val showAddAlbum = remember { mutableStateOf(false) }
    val tagAlert = remember { mutableStateOf("") }
    val albumAlert = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(mediaId) {
        try {
            val res = ApiClient.rogApi.getMediaFile(mediaId)
            if (res.isSuccess) detail.value = res.data else error.value = res.msg ?: "加载失败"
        } catch (e: Exception) {
            error.value = "加载失败: ${e.message}"
        }
        loading.value = false
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        MediaDetailSheetContent(
            mediaId, scope, loading, error, detail, removingTag, pendingRemoveAlbum, pendingRemoveTag,
            sourceTagId, sourceTagName, onDismiss, onRemoveTagSuccess = onChanged,
        )
        if (detail.value != null) {
            Row(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { showAddTag.value = true }, content = TagsLabel.label)
                TextButton(onClick = { showAddTag.value = true }, content = AddButtonContent.iconAndLabel)
                TextButton(onClick = { showAddAlbum.value = true }) { Text("加入相册", color = aitakeTextPrimary) }
            }
            (tagAlert.value.takeIf { it.isNotEmpty() } ?: albumAlert.value)?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
        }
    }
    pendingRemoveAlbum.value?.let { album ->
        AlertDialog(
            onDismissRequest = { pendingRemoveAlbum.value = null },
            title = { Text(album.name ?: "相册 ${album.id}") },
            text = { Text("将该素材移出此相册？") },
            confirmButton = {
                OutlinedButton(
                    onClick = { scope.launch { MediaManageSheetRemoveAlbum(album.id, mediaId, onChanged, scope, detail, pendingRemoveAlbum).invoke() } },
                    content = RemoveFromThisAlbumLabel.label,
                )
            },
            dismissButton = { TextButton(onClick = { pendingRemoveAlbum.value = null }, content = CancelLabel.label) },
        )
    }
    pendingRemoveTag.value?.let { tag ->
        AlertDialog(
            onDismissRequest = { pendingRemoveTag.value = null },
            title = { Text(tag.name ?: "标签 ${tag.id}") },
            text = { Text("将该素材从此标签中移除？") },
            confirmButton = { MediaManageSheetRemoveTagButton(scope, mediaId, tag.id, onChanged, detail, pendingRemoveTag) },
            dismissButton = { TextButton(onClick = { pendingRemoveTag.value = null }, content = CancelLabel.label) },
        )
    }
    if (showAddTag.value) {
        val existing = detail.value?.tags.orEmpty().mapNotNull { it.id }
        TagSelectDialog(
            title = "添加标签",
            preselectedIds = existing,
            onDismiss = { showAddTag.value = false },
            onConfirm = { ids, _ -> MediaManageSheetAddTag(scope, mediaId, ids - existing.toSet(), onChanged, detail, tagAlert, showAddTag) },
        )
    }
    if (showAddAlbum.value) {
        val selectedAlbumIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
        val albums = remember { mutableStateOf<List<AlbumInfoDto>>(emptyList()) }
        LaunchedEffect(Unit) {
            try {
                albums.value = ApiClient.rogApi.getAlbumSelectList().data.orEmpty()
            } catch (e: Exception) {
                albumAlert.value = "加载相册失败: ${e.message}"
            }
        }
        AlertDialog(
            onDismissRequest = { showAddAlbum.value = false },
            title = { Text("加入相册") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(albums.value.filter { it.id != null }, key = { it.id!! }) { album ->
                        val id = album.id!!
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                selectedAlbumIds.value = if (id in selectedAlbumIds.value) selectedAlbumIds.value - id else selectedAlbumIds.value + id
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = id in selectedAlbumIds.value, onCheckedChange = null)
                            Text(album.albumName ?: "相册 $id")
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { mediaManageAddToAlbums(mediaId, onChanged, selectedAlbumIds, albumAlert, scope, detail, showAddAlbum) } },
                    content = ConfirmLabel.label,
                )
            },
            dismissButton = { TextButton(onClick = { showAddAlbum.value = false }, content = CancelLabel.label) },
        )
    }
}

/** 删除确认：确认后回调 [onConfirm] */
@Composable
internal fun MediaDeleteConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = DeleteDialogIcon.icon,
        title = { Text("删除") },
        text = { Text("删除后无法恢复，确定删除吗？") },
        confirmButton = { TextButton(onClick = onConfirm, content = DeleteConfirmLabel.label) },
        dismissButton = { TextButton(onClick = onDismiss, content = CancelLabel.label) },
    )
}

/** 相似图片：以当前图片搜图，可预览与删除结果；删除后回调 [onChanged] */
@Composable
internal fun SimilarImagesSheet(mediaId: Int, onDismiss: () -> Unit, onChanged: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val original = remember { mutableStateOf<MediaFileDetailDto?>(null) }
    val similarImages = remember { mutableStateOf<List<SimilarImageDto>>(emptyList()) }
    val previewInitialIndex = remember { mutableStateOf<Int?>(null) }
    val pendingDeleteId = remember { mutableStateOf<Int?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(mediaId) {
        try {
            original.value = ApiClient.rogApi.getMediaFile(mediaId).data
            val res = ApiClient.rogApi.searchSimilarImages(SearchSimilarImagesRequest(mediaId))
            similarImages.value = res.data?.list.orEmpty().flatMap { it.images.orEmpty() }.filter { it.imageId != mediaId }
            if (!res.isSuccess) message.value = res.msg ?: "查询失败"
            else if (similarImages.value.isEmpty()) message.value = "没有相似图片"
        } catch (e: Exception) {
            message.value = "查询失败: ${e.message}"
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("相似图片", style = MaterialTheme.typography.titleMedium, color = aitakeTextPrimary, modifier = Modifier.padding(16.dp))
        message.value?.let { Text(it, color = aitakeTextSecondary, modifier = Modifier.padding(16.dp)) }
        LazyColumn(Modifier.heightIn(max = 480.dp).padding(horizontal = 16.dp)) {
            items(similarImages.value.size) { index ->
                SimilarImageItemContent(index, similarImages, original, previewInitialIndex, pendingDeleteId)
            }
        }
    }
    previewInitialIndex.value?.let { index ->
        val items = listOfNotNull(original.value?.toPreviewItem()) + similarImages.value.map {
            HomeMediaItem(id = it.imageId.toString(), fileType = it.fileType ?: "IMAGE", fileUrl = it.fileUrl, thumbnailUrl = it.photoThumbUrl)
        }
        MediaPreviewGallery(items = items, currentIndex = index.coerceIn(0, items.size - 1), onDismiss = { previewInitialIndex.value = null })
    }
    pendingDeleteId.value?.let { id ->
        MediaDeleteConfirmDialog(
            onConfirm = {
                pendingDeleteId.value = null
                scope.launch {
                    try {
                        val res = ApiClient.rogApi.deleteMediaFileList(id.toString())
                        if (res.data == true) {
                            similarImages.value = similarImages.value.filter { it.imageId != id }
                            onChanged()
                        } else {
                            message.value = res.msg ?: "删除失败"
                        }
                    } catch (e: Exception) {
                        message.value = "删除失败: ${e.message}"
                    }
                }
            },
            onDismiss = { pendingDeleteId.value = null },
        )
    }
}

private fun MediaFileDetailDto.toPreviewItem() = HomeMediaItem(
    id = (id ?: 0).toString(), fileType = fileType ?: "IMAGE", fileUrl = fileUrl, thumbnailUrl = photoThumbUrl ?: thumbnailUrl,
)
