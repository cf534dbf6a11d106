package cn.evnevel.aitake.ui.group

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeAlbumItem
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.media.AitakeSelectableChip
import cn.evnevel.aitake.ui.media.FilterSheetDateFields
import cn.evnevel.aitake.ui.media.MediaDetailSheet
import cn.evnevel.aitake.ui.media.MediaGalleryActionsConfig
import cn.evnevel.aitake.ui.media.MediaListViewMode
import cn.evnevel.aitake.ui.media.MediaPreviewGallery
import cn.evnevel.aitake.ui.tag.TagSelectDialog
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import cn.evnevel.aitake.ui.upload.AlbumSelectDialog
import cn.evnevel.aitake.ui.upload.PhotoPickerUploadSheet
import cn.evnevel.aitake.ui.upload.loadAlbumList

/**
 * 群组（或群相册）的素材：按日期或紧凑排列，排序与筛选，加载更多，点按预览；
 * 上传或从云端添加，复制我的相册进群相册；多选或长按：复制到我的照片（带标签）、详情、从相簿移除。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupMediaView(viewModel: GroupMediaViewModel, title: String, onBack: () -> Unit, canEditAlbum: Boolean) {
    val mediaList = viewModel.mediaList.collectAsState()
    val dateGroups by viewModel.dateGroups.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val editMode = viewModel.editMode.collectAsState()
    val selectedIds = viewModel.selectedIds.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()
    // Read so that what may be removed is worked out again when uploaders become known.
    viewModel.creatorMap.collectAsState().value

    val showUploadChoice = remember { mutableStateOf(false) }
    val showPickerUpload = remember { mutableStateOf(false) }
    val showCloudSelect = remember { mutableStateOf(false) }
    val showCopyMyAlbum = remember { mutableStateOf(false) }
    val showFilterSheet = remember { mutableStateOf(false) }
    val showCopyTagDialog = remember { mutableStateOf(false) }
    val showBatchRemove = remember { mutableStateOf(false) }
    val previewInitialIndex = remember { mutableStateOf<Int?>(null) }
    val longPressMenuMedia = remember { mutableStateOf<HomeMediaItem?>(null) }
    val copyTargetIds = remember { mutableStateOf<List<String>?>(null) }
    val showDetailForMediaId = remember { mutableStateOf<Int?>(null) }
    val singleRemoveConfirmMedia = remember { mutableStateOf<HomeMediaItem?>(null) }
    val effectiveEditMode = canEditAlbum && editMode.value

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (effectiveEditMode) "已选择 ${selectedIds.value.size} 项" else title, maxLines = 1) },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                    },
                    actions = {
                        // View mode and sort order are plain fields: the key redraws the icons after a change.
                        key(viewModel.viewMode, viewModel.sortOrder, loading) {
                            GroupMediaViewTopAppBarActions(
                                effectiveEditMode, viewModel, canEditAlbum, mediaList, selectedIds, editMode,
                                showUploadChoice, showPickerUpload, showFilterSheet,
                            )(this)
                        }
                    },
                )
            },
            bottomBar = {
                if (effectiveEditMode) {
                    Surface(shadowElevation = 8.dp) {
                        Row(Modifier.fillMaxWidth().padding(8.dp)) {
                            TextButton(
                                onClick = { copyTargetIds.value = selectedIds.value.toList(); showCopyTagDialog.value = true },
                                enabled = selectedIds.value.isNotEmpty(),
                            ) { Text("复制到我的照片") }
                            if (viewModel.albumId != null) {
                                val removable = viewModel.selectedRemovableCount()
                                TextButton(onClick = { showBatchRemove.value = true }, enabled = removable > 0) { Text("移除 ($removable)") }
                            }
                        }
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when {
                    loading && mediaList.value.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    mediaList.value.isEmpty() -> Text("暂无素材", color = aitakeTextTertiary, modifier = Modifier.align(Alignment.Center))
                    else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                        val sections = if (viewModel.viewMode == MediaListViewMode.DATE) dateGroups.map { it.date to it.mediaList }
                        else listOf(null to mediaList.value)
                        sections.forEachIndexed { sectionIndex, (date, sectionItems) ->
                            if (date != null) item(key = "h-$sectionIndex-$date") { GroupMediaSectionHeaderItem(date, sectionItems)(this) }
                            val rows = sectionItems.chunked(3)
                            items(rows.size, key = { "r-$sectionIndex-$date-$it" }) { index ->
                                GroupMediaViewItemContent(
                                    rows, effectiveEditMode, selectedIds, viewModel, mediaList.value, previewInitialIndex,
                                    longPressMenuMedia, copyTargetIds, showCopyTagDialog, showDetailForMediaId, singleRemoveConfirmMedia,
                                )(this, index)
                            }
                        }
                        item(key = "footer") { LoadMoreFooter(hasMore, mediaList.value.size) { viewModel.loadMedia(false) } }
                    }
                }
            }
        }
        previewInitialIndex.value?.let { index ->
            val items = mediaList.value
            MediaPreviewGallery(
                items = items,
                currentIndex = index.coerceIn(0, (items.size - 1).coerceAtLeast(0)),
                onDismiss = { previewInitialIndex.value = null },
                actionsConfig = MediaGalleryActionsConfig(onDetail = { showDetailForMediaId.value = it }),
            )
        }
    }

    if (showCopyTagDialog.value) {
        TagSelectDialog(
            title = "复制到我的照片（选择标签）",
            preselectedIds = emptyList(),
            onDismiss = { showCopyTagDialog.value = false },
            onConfirm = { tagIds, _ ->
                showCopyTagDialog.value = false
                viewModel.copySharedAlbumMediaSelectedToMyPhotos(copyTargetIds.value.orEmpty(), tagIds, null) { viewModel.setEditMode(false) }
            },
        )
    }
    singleRemoveConfirmMedia.value?.let { media ->
        val dismiss = { singleRemoveConfirmMedia.value = null }
        val allowed = viewModel.canRemove(media.id)
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("从相簿移除") },
            text = { Text(if (allowed) "将此素材从群相册中移除？" else "只能移除自己上传的素材") },
            confirmButton = {
                if (allowed) TextButton(onClick = { dismiss(); viewModel.removeFromAlbum(listOf(media.id)) {} }) { Text("移除") }
                else TextButton(onClick = dismiss) { Text("知道了") }
            },
            dismissButton = { if (allowed) TextButton(onClick = dismiss) { Text("取消") } },
        )
    }
    if (showBatchRemove.value) {
        val ids = selectedIds.value.filter { viewModel.canRemove(it) }
        AlertDialog(
            onDismissRequest = { showBatchRemove.value = false },
            title = { Text("从相簿移除") },
            text = { Text("将所选的 ${ids.size} 项从群相册中移除？只能移除自己上传的素材。") },
            confirmButton = {
                TextButton(onClick = { showBatchRemove.value = false; viewModel.removeFromAlbum(ids) { viewModel.setEditMode(false) } }) { Text("移除") }
            },
            dismissButton = { TextButton(onClick = { showBatchRemove.value = false }) { Text("取消") } },
        )
    }
    showDetailForMediaId.value?.let { id ->
        MediaDetailSheet(mediaId = id, onDismiss = { showDetailForMediaId.value = null })
    }
    if (showFilterSheet.value) {
        GroupMediaFilterSheet(viewModel, onDismiss = { showFilterSheet.value = false })
    }
    if (showUploadChoice.value) {
        val close = { showUploadChoice.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("添加到群相册") },
            text = {
                Column {
                    TextButton(onClick = { close(); showPickerUpload.value = true }) { Text("从手机上传") }
                    TextButton(onClick = { close(); showCloudSelect.value = true }) { Text("从云端选择") }
                    TextButton(onClick = { close(); showCopyMyAlbum.value = true }) { Text("复制我的相册") }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
    // New media is uploaded into my library first, then shared into the group album (or the group).
    val addToGroup: (List<Int>, () -> Unit) -> Unit = { ids, done ->
        if (viewModel.albumId != null) viewModel.shareMediaToAlbum(ids, done) else viewModel.addMediaToGroup(ids, done)
    }
    PhotoPickerUploadSheet(
        visible = showPickerUpload.value,
        initialAlbumId = null,
        onDismiss = { showPickerUpload.value = false },
        onUploaded = { ids -> addToGroup(ids) { viewModel.addUploadedMedia(ids) } },
    )
    if (showCloudSelect.value) {
        CloudSelectToGroupSheet(
            onDismiss = { showCloudSelect.value = false },
            onConfirm = { ids -> showCloudSelect.value = false; addToGroup(ids) { viewModel.loadMedia(true) } },
        )
    }
    if (showCopyMyAlbum.value) {
        val albums = remember { mutableStateOf<List<HomeAlbumItem>>(emptyList()) }
        val albumsLoading = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { loadAlbumList(albumsLoading, albums) }
        AlbumSelectDialog(
            title = "复制我的相册到群相册",
            albums = albums.value,
            loading = albumsLoading.value,
            initialSelectedId = null,
            onDismiss = { showCopyMyAlbum.value = false },
            onConfirm = { id ->
                showCopyMyAlbum.value = false
                id?.let { viewModel.copyMyAlbumToGroupAlbum(it) { viewModel.loadMedia(true) } }
            },
        )
    }
    AlertMessageDialog(alertMessage) { viewModel.clearAlert() }
}

/** 筛选面板：视图、排序字段、类型、日期、只看我上传的；确定后按新条件重新加载 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupMediaFilterSheet(viewModel: GroupMediaViewModel, onDismiss: () -> Unit) {
    val current = GroupFilterState(
        viewModel.sortField, viewModel.viewMode, viewModel.fileType, viewModel.filterYear, viewModel.filterMonth,
        viewModel.filterDay, viewModel.filterOnlyMyUploads,
    )
    val draftState = remember { mutableStateOf(current) }
    val draft = draftState.value
    val yearText = remember { mutableStateOf(current.filterYear?.toString().orEmpty()) }
    val monthText = remember { mutableStateOf(current.filterMonth?.toString().orEmpty()) }
    val dayText = remember { mutableStateOf(current.filterDay?.toString().orEmpty()) }
    @Composable
    fun chip(label: String, selected: Boolean, pick: GroupFilterState.() -> GroupFilterState) =
        AitakeSelectableChip(selected, { draftState.value = draft.pick() }) { Text(label) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text("筛选", style = MaterialTheme.typography.titleMedium, color = aitakeTextPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chip("按日期", draft.viewMode == MediaListViewMode.DATE) { copy(viewMode = MediaListViewMode.DATE) }
                chip("紧凑", draft.viewMode == MediaListViewMode.COMPACT) { copy(viewMode = MediaListViewMode.COMPACT) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chip("拍摄时间", draft.sortField == "fileCreateTime") { copy(sortField = "fileCreateTime") }
                chip("上传时间", draft.sortField == "createTime") { copy(sortField = "createTime") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chip("全部", draft.fileType == null) { copy(fileType = null) }
                chip("图片", draft.fileType == "IMAGE") { copy(fileType = "IMAGE") }
                chip("视频", draft.fileType == "VIDEO") { copy(fileType = "VIDEO") }
            }
            chip("只看我上传的", draft.onlyMyUploads) { copy(onlyMyUploads = !onlyMyUploads) }
            FilterSheetDateFields(yearText, monthText, dayText).invoke(this)
            Button(
                onClick = {
                    val applied = draft.copy(
                        filterYear = yearText.value.toIntOrNull(), filterMonth = monthText.value.toIntOrNull(), filterDay = dayText.value.toIntOrNull(),
                    )
                    if (applied != current) {
                        viewModel.sortField = applied.sortField
                        viewModel.viewMode = applied.viewMode
                        viewModel.fileType = applied.fileType
                        viewModel.filterYear = applied.filterYear
                        viewModel.filterMonth = applied.filterMonth
                        viewModel.filterDay = applied.filterDay
                        viewModel.filterOnlyMyUploads = applied.onlyMyUploads
                        viewModel.loadMedia(true)
                    }
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            ) { Text("确定") }
        }
    }
}
