package cn.evnevel.aitake.ui.share

import cn.evnevel.aitake.ui.components.LoadMoreFooter
import cn.evnevel.aitake.ui.components.AlertMessageDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.ui.media.CloudSelectToAlbumSheet
import cn.evnevel.aitake.ui.media.MediaDetailSheet
import cn.evnevel.aitake.ui.media.MediaPreviewGallery
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import cn.evnevel.aitake.ui.upload.PhotoPickerUploadSheet

/**
 * 收到的分享：分享信息与其中的媒体（分页），预览，保存到我的相册；
 * 分享者（或可编辑的分享）可从云端或手机添加、选择后移除。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaShareDetailView(viewModel: MediaShareDetailViewModel, onBack: () -> Unit) {
    val shareInfo = viewModel.shareInfo.collectAsState()
    val mediaList = viewModel.mediaList.collectAsState()
    val loading = viewModel.loading.collectAsState()
    val hasMore = viewModel.hasMore.collectAsState()
    val alertMessage = viewModel.alertMessage.collectAsState()
    val editMode = viewModel.editMode.collectAsState()
    val selectedIds = viewModel.selectedIds.collectAsState()
    val previewInitialIndex = remember { mutableStateOf(-1) }
    val showDetailForMediaId = remember { mutableStateOf<Int?>(null) }
    val showShareSheet = remember { mutableStateOf(false) }
    val showUploadChoice = remember { mutableStateOf(false) }
    val showCloudSelect = remember { mutableStateOf(false) }
    val showPickerUpload = remember { mutableStateOf(false) }

    LaunchedEffect(viewModel.shareToken) {
        loadCurrentUserId(viewModel)
        viewModel.loadShareInfo { viewModel.loadMedia(true) }
    }

    val info = shareInfo.value
    val canAddOrRemove = info != null && viewModel.canAddOrRemove
    val selected = selectedIds.value.mapNotNull { it.toIntOrNull() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (editMode.value) "已选择 ${selected.size} 项" else info?.name ?: "分享", maxLines = 1) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
                actions = {
                    MediaShareTopAppBarActions(viewModel, canAddOrRemove, selectedIds, mediaList, editMode, showShareSheet, showUploadChoice)
                        .Actions(this)
                },
            )
        },
        bottomBar = {
            if (info != null && mediaList.value.isNotEmpty()) {
                Surface(shadowElevation = 8.dp) {
                    Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (editMode.value) {
                            TextButton(onClick = { viewModel.saveToMyPhotos(selected, null, null) { viewModel.setEditMode(false) } }, enabled = selected.isNotEmpty()) {
                                Text("保存所选到我的相册")
                            }
                            TextButton(onClick = { viewModel.removeMedias(selected) {} }, enabled = selected.isNotEmpty()) { Text("移除") }
                        } else {
                            Button(onClick = { viewModel.saveToMyPhotos(null, null, null) {} }, modifier = Modifier.fillMaxWidth()) { Text("全部保存到我的相册") }
                        }
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (loading.value && mediaList.value.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                val rows = mediaList.value.chunked(3)
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                    if (info != null) item(key = "info") {
                        Column(Modifier.padding(4.dp, 4.dp, 4.dp, 12.dp)) {
                            Text(info.name ?: "分享", style = MaterialTheme.typography.titleMedium, color = aitakeTextPrimary)
                            info.description?.let { Text(it, color = aitakeTextSecondary) }
                            Text("分享者：${info.ownerName ?: ""}", style = MaterialTheme.typography.bodySmall, color = aitakeTextTertiary)
                        }
                    }
                    items(rows.size, key = { "r-$it" }) { index ->
                        MediaShareDetailRowItem(rows, selectedIds, editMode, viewModel, mediaList, previewInitialIndex, showDetailForMediaId)(this, index)
                    }
                    item(key = "footer") {
                        when {
                            info == null -> {}
                            mediaList.value.isEmpty() -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                Text("暂无照片", color = aitakeTextTertiary)
                            }
                            else -> LoadMoreFooter(hasMore.value, mediaList.value.size) { viewModel.loadMedia(false) }
                        }
                    }
                }
            }
        }
    }

    if (previewInitialIndex.value >= 0 && mediaList.value.isNotEmpty()) {
        MediaPreviewGallery(
            items = mediaList.value,
            currentIndex = previewInitialIndex.value.coerceIn(0, mediaList.value.size - 1),
            onDismiss = { previewInitialIndex.value = -1 },
        )
    }
    showDetailForMediaId.value?.let { id ->
        MediaDetailSheet(mediaId = id, onDismiss = { showDetailForMediaId.value = null }, onChanged = {})
    }
    if (showShareSheet.value) {
        val data = ShareSheetData("https://share-host.example/share?token=${viewModel.shareToken}", info?.name ?: "分享",
            mediaList.value.size, mediaList.value.firstOrNull()?.thumbnailUrl)
        ShareResultSheet(shareUrl = data.shareUrl, shareName = data.shareName, thumbnailUrl = data.thumbnailUrl,
            mediaCount = data.mediaCount, onDismiss = { showShareSheet.value = false })
    }
    if (showUploadChoice.value) {
        AlertDialog(
            onDismissRequest = { showUploadChoice.value = false },
            title = { Text("添加到分享") },
            text = { Text("从手机上传新照片，或从云端选择已有照片加入分享") },
            confirmButton = { MediaShareDetailCloudButton(showUploadChoice, showCloudSelect)() },
            dismissButton = { MediaShareDetailPickButton(showUploadChoice, showPickerUpload)() },
        )
    }
    val shareId = info?.shareId
    if (showCloudSelect.value && shareId != null) {
        CloudSelectToAlbumSheet(
            albumId = shareId,
            onDismiss = { showCloudSelect.value = false },
            onConfirmAlbums = {},
            onConfirmMedia = { ids -> viewModel.addMedias(ids) { showCloudSelect.value = false } },
        )
    }
    PhotoPickerUploadSheet(
        visible = showPickerUpload.value && shareId != null,
        initialAlbumId = null,
        shareId = shareId,
        onDismiss = { showPickerUpload.value = false },
        onUploaded = { viewModel.loadMedia(true) },
    )
    AlertMessageDialog(alertMessage.value) { viewModel.clearAlert() }
}

@Composable
internal fun ShareIcon() {
    Icon(Icons.Filled.Share, contentDescription = "分享", tint = aitakeTextPrimary)
}

@Composable
internal fun UploadIcon() {
    Icon(Icons.Filled.CloudUpload, contentDescription = "添加到分享", tint = aitakeTextPrimary)
}

@Composable
internal fun EditLabel() {
    Text("编辑", color = aitakeTextPrimary)
}

@Composable
internal fun DoneLabel() {
    Text("完成", color = aitakeTextPrimary)
}

@Composable
internal fun UploadFromPhoneLabel() {
    Text("从手机上传")
}

@Composable
internal fun SelectFromCloudLabel() {
    Text("从云端选择")
}
