package cn.evnevel.aitake.ui.media

import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.local.VideoProgressRunnable
import cn.evnevel.aitake.ui.local.VideoSeekBarListener
import cn.evnevel.aitake.util.MediaDownloadHelper
import coil.compose.AsyncImage

/**
 * 全屏媒体预览：左右滑动浏览图片/视频，顶部关闭与位置，底部按配置显示操作按钮。
 */
@Composable
fun MediaPreviewGallery(
    items: List<HomeMediaItem>,
    currentIndex: Int,
    onDismiss: () -> Unit,
    actionsConfig: MediaGalleryActionsConfig = MediaGalleryActionsConfig()
) {
    if (items.isEmpty()) {
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    BackHandler(onBack = onDismiss)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState(initialPage = currentIndex.coerceIn(0, items.lastIndex)) { items.size }
    val page = pagerState.currentPage.coerceIn(0, items.lastIndex)
    val item = items[page]
    val isVideo = item.fileType == "VIDEO"

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
            val pageItem = items[index]
            if (pageItem.fileType == "VIDEO" && !pageItem.fileUrl.isNullOrBlank()) {
                GalleryVideo(url = pageItem.fileUrl, active = index == pagerState.currentPage)
            } else {
                AsyncImage(
                    model = pageItem.fileUrl ?: pageItem.thumbnailUrl ?: pageItem.coverUrl,
                    contentDescription = pageItem.fileName,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(Color.Black.copy(alpha = 0.4f))
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "关闭", tint = Color.White)
            }
            Text(
                text = "${page + 1} / ${items.size}",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Color.Black.copy(alpha = 0.4f))
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GalleryAction("下载") {
                val url = item.fileUrl ?: item.thumbnailUrl ?: item.coverUrl
                if (url.isNullOrBlank()) {
                    Toast.makeText(context, "无法下载该文件", Toast.LENGTH_SHORT).show()
                } else {
                    MediaDownloadHelper.downloadFromUrl(
                        context = context,
                        url = url,
                        isVideo = isVideo,
                        preferredFileName = item.fileName,
                        scope = scope
                    )
                }
            }
            actionsConfig.onStar?.let { onStar ->
                GalleryAction(if (item.starred) "取消收藏" else "收藏") { onStar(item) }
            }
            actionsConfig.onTag?.let { onTag -> GalleryAction("标签") { onTag(item) } }
            actionsConfig.onDetail?.let { onDetail ->
                GalleryAction("详情") { item.id.toIntOrNull()?.let(onDetail) }
            }
            if (!isVideo) {
                actionsConfig.onSimilar?.let { onSimilar ->
                    GalleryAction("相似图片") { item.id.toIntOrNull()?.let(onSimilar) }
                }
            }
            actionsConfig.onSetPrivate?.let { onSetPrivate ->
                GalleryAction(if (item.isPrivate == 1) "取消隐私" else "设为隐私") {
                    onSetPrivate(item, if (item.isPrivate == 1) 0 else 1)
                }
            }
            val onRemove = actionsConfig.onRemoveFromAlbum
            if (onRemove != null && actionsConfig.showRemoveFromAlbum?.invoke(item) == true) {
                GalleryAction("从相册移除") { onRemove(item) }
            }
            actionsConfig.onDeleted?.let { onDeleted -> GalleryAction("删除") { onDeleted(item) } }
        }
    }
}

@Composable
private fun GalleryAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text = label, color = Color.White) }
}

/** 视频页：VideoView + SeekBar(0..1000)，组件放在 CloudVideoPlayerTag 里作为视图的 tag。 */
@Composable
private fun GalleryVideo(url: String, active: Boolean) {
    val isActive by rememberUpdatedState(active)
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            val videoView = VideoView(ctx)
            val seekBar = SeekBar(ctx).apply { max = 1000 }
            val progress = VideoProgressRunnable(videoView, seekBar)
            seekBar.setOnSeekBarChangeListener(VideoSeekBarListener(videoView, seekBar, progress))
            videoView.setOnPreparedListener {
                if (isActive) {
                    videoView.start()
                    seekBar.removeCallbacks(progress)
                    seekBar.post(progress)
                }
            }
            videoView.setOnCompletionListener {
                seekBar.removeCallbacks(progress)
                seekBar.progress = 1000
            }
            videoView.setVideoURI(Uri.parse(url))
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, (72 * ctx.resources.displayMetrics.density).toInt())
                addView(videoView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(
                    seekBar,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
                tag = CloudVideoPlayerTag(videoView, seekBar, progress)
            }
        },
        update = { view ->
            val player = view.tag as? CloudVideoPlayerTag ?: return@AndroidView
            // 离开当前页时暂停；回到当前页时继续播放
            if (active) {
                if (!player.videoView.isPlaying) player.videoView.start()
                player.seekBar.removeCallbacks(player.progressRunnable)
                player.seekBar.post(player.progressRunnable)
            } else {
                player.seekBar.removeCallbacks(player.progressRunnable)
                player.videoView.pause()
            }
        },
        onRelease = { view ->
            val player = view.tag as? CloudVideoPlayerTag ?: return@AndroidView
            player.seekBar.removeCallbacks(player.progressRunnable)
            player.videoView.stopPlayback()
        }
    )
}
