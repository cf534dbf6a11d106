/*
 * Builds the duplicate-photo cleanup screen in Jetpack Compose. DuplicateCleanView collects the
 * view model's flows as Compose state, asks it to load groups once, and lays out a scaffold with a
 * top bar, a submit bar and a content area. DuplicateGroupCard draws each duplicate group as a
 * two-column grid of DuplicateImageItem tiles, and passes their select taps up as image ids and
 * their thumbnail taps as list indices. Preview state (a group plus an index) is held in
 * DuplicateCleanView; when it is set, that group's images are mapped into a full-screen gallery.
 * ProgressSection, CompletedSection and EmptySection are standalone panels, and formatTime turns
 * second- or millisecond-based timestamps into local date text for tile captions.
 */
package cn.evnevel.aitake.ui.duplicate

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeDuplicateGroup
import cn.evnevel.aitake.data.model.HomeDuplicateImage
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.media.MediaGalleryActionsConfig
import cn.evnevel.aitake.ui.media.MediaPreviewGallery
import cn.evnevel.aitake.ui.theme.aitakeBlue
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 重复照片清理主视图
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DuplicateCleanView(
    viewModel: DuplicateCleanViewModel,
    onBack: () -> Unit
) {
    // These are kept as State objects, not delegated values, so they can be passed to child
    // composables, which read .value where they need it.
    val groups = viewModel.groups.collectAsState()
    val total = viewModel.total.collectAsState()
    val loading = viewModel.loading.collectAsState()
    val submitting = viewModel.submitting.collectAsState()
    val isCompleted = viewModel.isCompleted.collectAsState()
    val alertMessage by viewModel.alertMessage.collectAsState()
    val selectedMap = viewModel.selectedMap.collectAsState()
    
    // 全屏预览状态
    val previewingGroup = remember { mutableStateOf<HomeDuplicateGroup?>(null) }
    // Together with previewingGroup above, this index says which of the group's images the gallery
    // opens at; both are reset when the gallery is dismissed.
    val previewIndex = remember { mutableStateOf(0) }
    
    // 初始加载
    LaunchedEffect(Unit) {
        // A LaunchedEffect keyed on Unit runs once when the view enters composition, not on every
        // recomposition, so state changes that redraw the screen do not repeat the load.
        viewModel.loadGroups(10)
    }
    
    // The content lambda gives the scaffold's padding to the builder returned by
    // DuplicateCleanViewContent, along with the collected states and the preview state, which are
    // read back below.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("清理重复照片") },
                navigationIcon = {
                    DuplicateCleanBackIcon(onBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = aitakePageBg
                )
            )
        },
        bottomBar = {
            // 底部操作栏 - 只在有数据且未完成时显示
            if (groups.value.isNotEmpty() && !isCompleted.value) {
                // The bar is shown only when at least one group is loaded and processing is not
                // completed; the shadow elevation separates it from the content above.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = aitakePageBg,
                    shadowElevation = 8.dp
                ) {
                    DuplicateSubmitButton(viewModel, submitting, groups)
                }
            }
        },
        containerColor = aitakePageBg
    ) { paddingValues ->
        DuplicateCleanViewContent(onBack, loading, groups, isCompleted, selectedMap, viewModel, total, previewingGroup, previewIndex)(paddingValues)
    }
    
    // 显示全屏预览
    if (previewingGroup.value != null) {
        // The !! holds because the check above just read the same state value within this
        // composition.
        val group = previewingGroup.value!!
        // Each image becomes a gallery item: its id is turned into a string, a missing fileType is
        // treated as "IMAGE", and a missing thumbnail is replaced by the full file URL.
        val previewItems = group.images.map { img ->
            HomeMediaItem(
                id = img.imageId.toString(),
                fileType = img.fileType ?: "IMAGE",
                fileUrl = img.fileUrl,
                thumbnailUrl = img.photoThumbUrl ?: img.fileUrl
            )
        }
        
        // coerceIn below throws when its upper bound, size - 1, is below 0, so an empty group
        // skips the gallery entirely; with 3 images, an index of 5 would be clamped to 2.
        if (previewItems.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // Dismissing clears the group, which removes this block on the next recomposition,
                // and resets the index so a later preview does not start at an old position.
                MediaPreviewGallery(
                    items = previewItems,
                    currentIndex = previewIndex.value.coerceIn(0, previewItems.size - 1),
                    onDismiss = {
                        previewingGroup.value = null
                        previewIndex.value = 0
                    },
                    actionsConfig = MediaGalleryActionsConfig()
                )
            }
        }
    }
    
    // 显示提示对话框
    val msg = alertMessage
    // msg is a local copy of the delegated alertMessage because delegated properties cannot be
    // smart-cast; the dialog stays up while it is non-null, and both the confirm button and an
    // outside dismissal call clearAlert.
    if (msg != null) {
        AlertDialog(
            onDismissRequest = { viewModel.clearAlert() },
            confirmButton = {
                TextButton(onClick = { viewModel.clearAlert() }) {
                    Text("确定")
                }
            },
            title = {
                Text("提示")
            },
            text = {
                Text(msg)
            }
        )
    }
}

/**
 * 进度区域
 */
@Composable
internal fun ProgressSection(
    currentStart: Int,
    currentEnd: Int,
    total: Int
) {
    // Progress is the end of the current page divided by the total group count, so currentEnd 20
    // of total 50 gives 0.4; a total of 0 yields 0f instead of dividing by zero.
    val progress = if (total > 0) currentEnd.toFloat() / total else 0f
    
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(12.dp),
        color = aitakeSectionBg
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "当前页 $currentStart-$currentEnd / 共 $total 组",
                color = aitakeTextSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // 进度条
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = aitakeBlue,
                trackColor = aitakeTextTertiary.copy(alpha = 0.2f)
            )
        }
    }
}

/**
 * 重复组卡片
 */
@Composable
internal fun DuplicateGroupCard(
    group: HomeDuplicateGroup,
    selectedIds: List<Int>,
    onToggleSelect: (Int) -> Unit,
    onPreview: (Int) -> Unit  // 传递图片索引
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = aitakeSectionBg
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // 组标题
            Text(
                text = "组 ${group.groupId} - 选择要保留的照片",
                color = aitakeTextPrimary,
                style = MaterialTheme.typography.titleSmall
            )
            
            // The count compares the number of selected ids with the group size. When nothing is
            // selected, the label switches to the error colour and adds a note that leaving every
            // image unselected deletes the whole group.
            Text(
                text = "已选择 ${selectedIds.size} / ${group.images.size} 张" +
                        if (selectedIds.isEmpty()) " （未选择将删除全部）" else "",
                color = if (selectedIds.isEmpty()) MaterialTheme.colorScheme.error else aitakeTextTertiary,
                style = MaterialTheme.typography.bodySmall
            )
            
            Spacer(modifier = Modifier.height(12.dp))
            
            // 图片网格
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // chunked(2) splits the images into rows of two, so 5 images give rows of 2, 2 and
                // 1; each tile has weight 1, so two tiles share the width equally.
                group.images.chunked(2).forEach { rowImages ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowImages.forEach { image ->
                            Box(modifier = Modifier.weight(1f)) {
                                // isSelected is a contains check on the selected id list. The
                                // preview index comes from indexOf on the full image list, so the
                                // gallery opens at this image's position in group.images, not its
                                // position within the row.
                                DuplicateImageItem(
                                    image = image,
                                    isSelected = selectedIds.contains(image.imageId),
                                    onToggleSelect = { onToggleSelect(image.imageId) },
                                    onPreview = { 
                                        val idx = group.images.indexOf(image)
                                        onPreview(idx)
                                    }
                                )
                            }
                        }
                        // 奇数项时右侧补一个 Spacer 占位
                        if (rowImages.size == 1) {
                            // Filling the second weight slot keeps a lone last image at half width
                            // instead of letting it stretch across the row.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DuplicateImageItem(
    image: HomeDuplicateImage,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onPreview: () -> Unit
) {
    // The context is needed by Formatter.formatFileSize, which formats byte counts according to
    // the context's locale.
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = if (isSelected) aitakeBlue.copy(alpha = 0.1f) else aitakeSectionBg
    ) {
        Column {
            // 图片区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clickable { onPreview() }
            ) {
                // 使用缩略图，没有时退回原图
                val thumbUrl = image.photoThumbUrl ?: image.fileUrl
                // When both URLs are absent, thumbUrl is null, so a grey placeholder with a camera
                // glyph is drawn and no image request is made.
                if (thumbUrl != null) {
                    AsyncImage(
                        model = thumbUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize().background(
                        aitakeTextTertiary.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                        Text("📷", style = MaterialTheme.typography.headlineMedium)
                    }
                }
                
                // 视频播放指示器
                if (image.fileType == "VIDEO") {
                    // Only files whose type is exactly "VIDEO" get this dimmed overlay with a play
                    // glyph; the comparison is case-sensitive, and a null type does not match.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "▶",
                            color = Color.White,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    }
                }
                
                // 底部信息栏（半透明）
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(0.dp, 0.dp, 0.dp, 8.dp))
                        .padding(8.dp)
                ) {
                    // Each caption line appears only when its field is non-null, so the bar
                    // shrinks to the fields present. The last two lines read fileCreateTime and
                    // createTime respectively, are labelled as capture and upload time, and both
                    // go through formatTime.
                    Column {
                        image.albumName?.let {
                            Text(it, color = Color.White, style = MaterialTheme.typography.labelSmall)
                        }
                        image.fileSize?.let {
                            // formatFileSize turns the raw byte count into a human-readable size
                            // with units such as kB or MB.
                            Text(Formatter.formatFileSize(context, it), color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.labelSmall)
                        }
                        image.fileCreateTime?.let {
                            Text("拍照: ${formatTime(it)}", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                        }
                        image.createTime?.let {
                            Text("上传: ${formatTime(it)}", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            
            // 选择按钮
            FilledTonalButton(
                onClick = onToggleSelect,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = if (isSelected) aitakeBlue else aitakeTextTertiary.copy(alpha = 0.2f)
                )
            ) {
                // The label object is built from the selection flag, and its invoke is called
                // inside the button's content scope.
                with(DuplicateSelectionLabel(isSelected)) { invoke() }
            }
        }
    }
}

/**
 * 完成状态区域
 */
@Composable
internal fun CompletedSection(
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The box is 96dp square with 48dp corners, half its side, so it is drawn as a circle
        // behind the check mark.
        Box(
            modifier = Modifier
                .size(96.dp)
                .background(
                    color = aitakeBlue,
                    shape = RoundedCornerShape(48.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text("✓", color = Color.White, style = MaterialTheme.typography.headlineLarge)
        }
        
        Spacer(modifier = Modifier.height(24.dp))
        
        Text(
            text = "处理完成",
            color = aitakeTextPrimary,
            style = MaterialTheme.typography.titleLarge
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Text(
            text = "所有重复照片组已处理完毕",
            color = aitakeTextSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        
        Spacer(modifier = Modifier.height(24.dp))
        
        // The click is handed straight to the caller's onClick; EmptySection forwards its button
        // the same way.
        Button(onClick = onClick) {
            Text("完成")
        }
    }
}

/**
 * 空状态区域
 */
@Composable
internal fun EmptySection(
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("📷", style = MaterialTheme.typography.displayMedium)
        
        Spacer(modifier = Modifier.height(16.dp))
        
        Text(
            text = "暂无重复照片",
            color = aitakeTextSecondary,
            style = MaterialTheme.typography.titleMedium
        )
        
        Spacer(modifier = Modifier.height(24.dp))
        
        Button(onClick = onClick) {
            Text("返回")
        }
    }
}

/**
 * 格式化时间戳（秒或毫秒）为本地时间
 */
private fun formatTime(ms: Long): String {
    // A new formatter is built on each call, using the device's default locale and, as
    // SimpleDateFormat does, the default time zone.
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    // Values above 1_000_000_000_000 are treated as milliseconds and all others as seconds. For
    // example, 1_600_000_000 is multiplied to 1_600_000_000_000 ms, while 1_600_000_000_000 is
    // used unchanged.
    return sdf.format(Date(if (ms > 1_000_000_000_000L) ms else ms * 1000))
}
