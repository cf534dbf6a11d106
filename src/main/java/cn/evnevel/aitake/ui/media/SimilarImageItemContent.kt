/*
 * Renders one row of the similar-images list: a thumbnail, a similarity percentage and a delete
 * button. The composable only writes to the state holders it is given. A tap on the card stores
 * the row's preview index, and a tap on the button stores the image id to delete. Whoever reads
 * those states decides what happens next. Rows whose image has no id are not drawn at all.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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

import cn.evnevel.aitake.data.api.MediaFileDetailDto
import cn.evnevel.aitake.data.api.SimilarImageDto
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

import coil.compose.AsyncImage

/**
 * Reads its item from similarImages by position, so index must lie inside the current list or the
 * lookup throws.
 */
@Composable
internal fun LazyItemScope.SimilarImageItemContent(
    index: Int,
    similarImages: MutableState<List<SimilarImageDto>>,
    original: MutableState<MediaFileDetailDto?>,
    previewInitialIndex: MutableState<Int?>,
    pendingDeleteId: MutableState<Int?>
) {
    val img = similarImages.value[index]
    // A null imageId returns before anything is emitted, so the item takes no space; later rows
    // still use their own index.
    val targetId = img.imageId ?: return
    // Falls back to the full file URL when no thumbnail is set.
    val thumbUrl = img.photoThumbUrl ?: img.fileUrl
    val isOriginalShown = original.value != null
    // The preview list starts with the original when it is present
    val thisIdx = index + (if (isOriginalShown) 1 else 0)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                previewInitialIndex.value = thisIdx
            },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = aitakeSectionBg)
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null or empty URL skips the image, but the 12dp spacer below is still laid out.
            if (!thumbUrl.isNullOrEmpty()) {
                AsyncImage(
                    model = thumbUrl,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Crop
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column all leftover width, which keeps the delete button at
            // the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val raw = img.similarity
                if (raw != null) {
                    // Values up to 1.0 are fractions, larger ones are already percentages
                    val pct = if (raw > 1.0) raw else raw * 100
                    Text(
                        text = "相似度 ${pct.toInt()}%",
                        color = aitakeTextPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            IconButton(
                onClick = {
                    pendingDeleteId.value = targetId
                },
                modifier = Modifier.size(40.dp)
            ) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
