package cn.evnevel.aitake.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.theme.aitakeLine
import coil.compose.AsyncImage

/**
 * 媒体缩略图格子：图片或视频封面，视频显示播放标记与时长，收藏显示星标
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaItemView(
    item: HomeMediaItem,
    size: Dp,
    onClick: () -> Unit,
    onLongPress: () -> Unit = {},
    onDoubleClick: (() -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .size(size)
            .padding(2.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(aitakeLine)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress, onDoubleClick = onDoubleClick),
    ) {
        AsyncImage(
            model = item.thumbnailUrl ?: item.coverUrl ?: item.fileUrl,
            contentDescription = item.fileName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        if (item.fileType == "VIDEO") {
            Icon(Icons.Filled.PlayCircle, contentDescription = null, tint = Color.White, modifier = Modifier.align(Alignment.Center))
            item.duration?.takeIf { it > 0 }?.let {
                Text(
                    "%d:%02d".format(it / 60, it % 60),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                )
            }
        }
        if (item.starred) {
            Icon(Icons.Filled.Star, contentDescription = "已收藏", tint = Color(0xFFFFC107), modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(16.dp))
        }
    }
}
