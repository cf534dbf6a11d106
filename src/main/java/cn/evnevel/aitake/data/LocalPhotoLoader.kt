/*
 * Reads the device's image and video collections through the content resolver on the IO dispatcher
 * and merges them into one list, newest first. Each cursor row becomes a LocalPhotoItem whose
 * content URI is the collection URI plus the row id. The capture time falls back to the time the
 * file was added, and items with neither time sort last.
 */
package cn.evnevel.aitake.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import cn.evnevel.aitake.data.model.LocalPhotoItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取设备 MediaStore 中的图片与视频（按拍摄时间倒序）。
 */
object LocalPhotoLoader {

    /**
     * Each query is already ordered, but concatenation puts every image before every video, so
     * this final sort is what interleaves them; a null time counts as 0.
     */
    suspend fun loadAll(context: Context): List<LocalPhotoItem> = withContext(Dispatchers.IO) {
        (query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false) +
            query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true))
            .sortedByDescending { it.dateTakenMs ?: 0L }
    }

    private fun query(context: Context, collection: Uri, isVideo: Boolean): List<LocalPhotoItem> {
        // The cursor is read by position, so this order is fixed: _ID 0, DATE_TAKEN 1, DATE_ADDED
        // 2, WIDTH 3, HEIGHT 4, MIME_TYPE 5 and, for videos only, DURATION 6.
        val projection = listOfNotNull(
            MediaStore.MediaColumns._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.MIME_TYPE,
            if (isVideo) MediaStore.Video.Media.DURATION else null,
        ).toTypedArray()
        val items = mutableListOf<LocalPhotoItem>()
        // A null cursor leaves the list empty, and use closes the cursor even if reading fails.
        context.contentResolver.query(collection, projection, null, null, "${MediaStore.Images.Media.DATE_TAKEN} DESC")?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // 无拍摄时间时取加入时间（秒）
                val taken = c.getLong(1).takeIf { it > 0 } ?: c.getLong(2).takeIf { it > 0 }?.times(1000)
                items += LocalPhotoItem(
                    id = id.toString(),
                    contentUri = ContentUris.withAppendedId(collection, id),
                    dateTakenMs = taken,
                    width = c.getInt(3),
                    height = c.getInt(4),
                    mimeType = c.getString(5),
                    isVideo = isVideo,
                    durationMs = if (isVideo) c.getLong(6) else null,
                )
            }
        }
        return items
    }

    /** 日期分组的显示文字，如 2024-05-03（本地时区）。 */
    fun formatDateDisplay(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(epochMs))
}
