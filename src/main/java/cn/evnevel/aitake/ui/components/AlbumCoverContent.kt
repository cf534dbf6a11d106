/*
 * Renders an album cover from whatever images are available. AlbumCoverContent picks one of three
 * outcomes in priority order: a cropped cover image, a tiled grid of preview images from
 * AlbumPreviewGrid, or DefaultCoverPlaceholder with a library icon. The grid shows its previews as
 * a single image, a side-by-side pair, or two rows. Coil's AsyncImage loads each image and crops
 * it to fill its tile.
 */
package cn.evnevel.aitake.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.ui.theme.aitakeTextTertiary
import coil.compose.AsyncImage

@Composable
fun AlbumCoverContent(coverUrl: String?, previewUrls: List<String>, modifier: Modifier = Modifier) {
    when {
        // A blank string counts as missing, so " " falls through to the previews just as null
        // does.
        !coverUrl.isNullOrBlank() -> AsyncImage(
            model = coverUrl,
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The grid applies fillMaxSize itself, so the caller's modifier is passed on unchanged.
        previewUrls.isNotEmpty() -> AlbumPreviewGrid(previewUrls, modifier)
        else -> DefaultCoverPlaceholder(modifier.fillMaxSize())
    }
}

@Composable
fun DefaultCoverPlaceholder(modifier: Modifier = Modifier) {
    // The icon is centred on a flat grey fill that covers whatever area the modifier gives.
    Box(modifier = modifier.background(Color(0xFFF0F1F3)), contentAlignment = Alignment.Center) {
        Icon(
            Icons.Default.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = aitakeTextTertiary,
        )
    }
}

@Composable
fun AlbumPreviewGrid(previewUrls: List<String>, modifier: Modifier = Modifier) {
    val spacing = 3.dp
    val radius = RoundedCornerShape(8.dp)
    val tileRadius = RoundedCornerShape(6.dp)
    // The outer inset equals the gap between tiles, so the white border and the lines between
    // tiles are both 3dp wide.
    val inset = spacing
    // At most four previews are shown, laid out as a two-by-two grid
    val urls = when (previewUrls.size) {
        1, 2 -> previewUrls
        else -> previewUrls.take(4)
    }

    // An empty list matches no branch and draws nothing; AlbumCoverContent only calls this with at
    // least one URL.
    when (urls.size) {
        1 -> AsyncImage(urls[0], null, modifier.fillMaxSize().clip(radius), contentScale = ContentScale.Crop)

        // Clipping before the white background keeps it inside the 8dp corners, and padding after
        // it leaves that white showing as the border.
        2 -> Box(modifier.fillMaxSize().clip(radius).background(Color.White).padding(inset), contentAlignment = Alignment.TopStart) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                urls.forEach { url ->
                    Box(Modifier.weight(1f).fillMaxHeight().clip(tileRadius), contentAlignment = Alignment.TopStart) {
                        AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
            }
        }

        // Each row gives its tiles equal weight. With three URLs the top row holds two half-width
        // tiles and the bottom row stretches the third across the full width. Five or more URLs
        // were already cut to four.
        3, 4 -> Box(modifier.fillMaxSize().clip(radius).background(Color.White).padding(inset), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.Start) {
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                    urls.take(2).forEach { url ->
                        Box(Modifier.weight(1f).fillMaxHeight().clip(tileRadius), contentAlignment = Alignment.TopStart) {
                            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                    }
                }
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                    // drop(2) yields one URL for three previews and two for four.
                    urls.drop(2).forEach { url ->
                        Box(Modifier.weight(1f).fillMaxHeight().clip(tileRadius), contentAlignment = Alignment.TopStart) {
                            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                    }
                }
            }
        }
    }
}
