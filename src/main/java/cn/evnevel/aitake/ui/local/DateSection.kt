package cn.evnevel.aitake.ui.local

import android.graphics.Bitmap
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.model.DateGroup
import cn.evnevel.aitake.data.model.LocalPhotoItem
import cn.evnevel.aitake.data.model.UploadStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 一天的本地媒体：日期标题（上传当天 / 取消等待）与四列缩略图，每项带上传状态。 */
@Composable
internal fun DateSection(
    group: DateGroup,
    uploadedIds: Set<String>,
    onUploadGroup: () -> Unit,
    onCancelWaiting: () -> Unit,
    onUploadItem: (LocalPhotoItem) -> Unit,
    onPreview: (LocalPhotoItem) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(group.dateString, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            Text("${group.items.size} 项", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            Spacer(Modifier.weight(1f))
            when {
                group.hasWaiting -> TextButton(onClick = onCancelWaiting) { Text("取消等待") }
                group.hasUnuploaded -> TextButton(onClick = onUploadGroup) { Text("上传当天") }
                group.allUploaded -> Text("已全部上传", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
        }
        group.items.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                row.forEach { item ->
                    LocalPhotoCell(item, item.id in uploadedIds, onUploadItem, onPreview, Modifier.weight(1f))
                }
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun LocalPhotoCell(
    item: LocalPhotoItem,
    inUploadedIds: Boolean,
    onUploadItem: (LocalPhotoItem) -> Unit,
    onPreview: (LocalPhotoItem) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, item.contentUri) {
        value = withContext(Dispatchers.IO) { loadThumbnailBitmap(context, item) }
    }
    val label = if (item.isVideo) "视频" else "照片"
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFE6E7EA))
            .clickable { onPreview(item) }
    ) {
        bitmap?.let {
            Image(it.asImageBitmap(), contentDescription = label, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } ?: Icon(
            if (item.isVideo) Icons.Filled.Videocam else Icons.Filled.Image,
            contentDescription = label,
            tint = Color.Gray,
            modifier = Modifier.align(Alignment.Center)
        )
        val badge = Modifier.align(Alignment.BottomEnd).padding(4.dp).size(18.dp)
        when {
            item.uploadStatus == UploadStatus.UPLOADED || inUploadedIds ->
                Icon(Icons.Filled.CloudDone, contentDescription = "已上传", tint = MaterialTheme.colorScheme.primary, modifier = badge)
            item.uploadStatus == UploadStatus.UPLOADING ->
                CircularProgressIndicator(modifier = badge.semantics { contentDescription = "上传中" }, strokeWidth = 2.dp)
            item.uploadStatus == UploadStatus.WAITING ->
                Icon(Icons.Filled.Schedule, contentDescription = "等待上传", tint = Color.White, modifier = badge)
            else -> IconButton(onClick = { onUploadItem(item) }, modifier = Modifier.align(Alignment.BottomEnd).size(32.dp)) {
                Icon(Icons.Filled.CloudUpload, contentDescription = "上传", tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }
    }
}
