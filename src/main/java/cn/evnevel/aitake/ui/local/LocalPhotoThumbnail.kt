package cn.evnevel.aitake.ui.local

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import cn.evnevel.aitake.data.model.LocalPhotoItem

// Returns null when the thumbnail can't be loaded.
internal fun loadThumbnailBitmap(context: Context, item: LocalPhotoItem): Bitmap? = try {
    context.contentResolver.loadThumbnail(item.contentUri, Size(512, 512), null)
} catch (_: Exception) {
    // Any exception from loadThumbnail yields null instead of propagating.
    null
}
