/*
 * Saves remote or local images and videos into shared storage. downloadFromUrl resolves a relative
 * URL against a base URL and first hands the job to the system DownloadManager, which saves to
 * Downloads/Aitake. If that service is unavailable, throws or returns -1, it streams the file with
 * OkHttp on an IO coroutine into MediaStore instead. saveFromLocalUri reads a content Uri through
 * the same saveStreamToMediaStore path, which inserts a row under Pictures/Aitake or Movies/Aitake
 * and copies the bytes into it. Results are reported through Toasts posted to the main looper, so
 * they can be raised from background threads.
 */
package cn.evnevel.aitake.util

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import cn.evnevel.aitake.data.api.ApiClient
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 媒体下载帮助类：负责从 URL 下载图片/视频并添加到系统相册
 */
object MediaDownloadHelper {

    /**
     * Shared client, used when the caller passes none, with 60-second connect, read and write
     * timeouts.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * 从网络 URL 下载媒体并保存到相册
     */
    fun downloadFromUrl(
        context: Context,
        url: String,
        isVideo: Boolean,
        preferredFileName: String? = null,
        okHttpClient: OkHttpClient? = null,
        scope: CoroutineScope
    ) {
        // The base comes from the system property aitake.api.baseUrl when set. Trimming its
        // trailing slash lets the join below add exactly one slash, so a base ending in "/" plus
        // "/img/a.jpg" gives "base/img/a.jpg".
        val baseUrl = (System.getProperty("aitake.api.baseUrl") ?: "https://media-server.example/").trimEnd('/')
        val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else "$baseUrl/${url.trimStart('/')}"
        // The bearer token is attached only when the resolved URL has the same scheme, host and
        // port as the base, so absolute URLs to other hosts are requested without it.
        val sendAuth = isSameOrigin(fullUrl, baseUrl)
        val extension = if (isVideo) "" else "jpg"
        val baseName = preferredFileName?.takeIf { it.isNotBlank() } ?: "Aitake_${System.currentTimeMillis()}"
        // A name that already ends in the extension, ignoring case, is kept; otherwise the
        // extension is appended. For example, "photo" becomes "photo.jpg" and "a.JPG" stays as it
        // is.
        val fileName = if (baseName.endsWith(".$extension", ignoreCase = true)) baseName else "$baseName.$extension"

        // 优先尝试系统 DownloadManager
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)?.let { dm ->
            try {
                val req = DownloadManager.Request(Uri.parse(fullUrl)).apply {
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, "Aitake/$fileName")
                    setTitle(fileName)
                    if (sendAuth) {
                        ApiClient.getAuthToken()?.let { addRequestHeader("Authorization", "Bearer $it") }
                    }
                    addRequestHeader("tenant-id", "1")
                    addRequestHeader("terminal", "20")
                    addRequestHeader("client-type", "MOBILE_APP")
                }
                // A valid id means the system now owns the download, so the function returns
                // without starting the coroutine.
                val id = dm.enqueue(req)
                if (id != -1L) {
                    showToast(context, "")
                    return
                }
            } catch (e: Exception) { /* 继续降级到内部下载 */ }
        }

        // The fallback runs on Dispatchers.IO because execute() blocks until the response arrives.
        scope.launch(Dispatchers.IO) {
            val client = okHttpClient ?: downloadClient
            val req = Request.Builder().url(fullUrl).build()
            try {
                val response = client.newCall(req).execute()
                // Non-2xx responses are closed here because their body is never read.
                if (!response.isSuccessful) {
                    response.close()
                    showToast(context, "")
                    return@launch
                }
                // A null body ends the coroutine without any toast.
                val body = response.body ?: return@launch
                // use closes the byte stream after the save, whether it succeeded or threw.
                body.byteStream().use { input ->
                    val saved = saveStreamToMediaStore(context, input, isVideo, preferredFileName)
                    showToast(context, if (saved) "已保存到相册" else "")
                }
            } catch (e: Exception) {
                // Any network or storage exception is printed and reported through a toast rather
                // than rethrown.
                e.printStackTrace()
                showToast(context, "")
            }
        }
    }

    /**
     * 从本地 Uri 保存到相册
     */
    suspend fun saveFromLocalUri(
        context: Context,
        contentUri: Uri,
        isVideo: Boolean,
        preferredFileName: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // A null stream from openInputStream and any exception both become false, so callers only
        // ever see a Boolean.
        try {
            context.contentResolver.openInputStream(contentUri)?.use { input ->
                saveStreamToMediaStore(context, input, isVideo, preferredFileName)
            } ?: false
        } catch (e: Exception) {
            e.printStackTrace(); false
        }
    }

    /**
     * 保存到系统相册（MediaStore，适配 Android 10+）
     */
    private fun saveStreamToMediaStore(
        context: Context,
        input: InputStream,
        isVideo: Boolean,
        preferredFileName: String?
    ): Boolean {
        // Repeats the file name derivation from downloadFromUrl, because this path is also reached
        // from saveFromLocalUri, which passes only the preferred name.
        val extension = if (isVideo) "" else "jpg"
            val baseName = preferredFileName?.takeIf { it.isNotBlank() } ?: "Aitake_${System.currentTimeMillis()}"
        val fileName = if (baseName.endsWith(".$extension", ignoreCase = true)) baseName else "$baseName.$extension"
        val mimeType = if (isVideo) "video/mp4" else "image/jpeg"

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // RELATIVE_PATH exists only from Android 10 (Q), so on older versions the row is
            // inserted without a subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val relativePath = if (isVideo) {
                    "${Environment.DIRECTORY_MOVIES}/Aitake"
                } else {
                    "${Environment.DIRECTORY_PICTURES}/Aitake"
                }
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }
        }

        // The collection is chosen to match the MIME type set above: video rows go to the video
        // table and images to the image table.
        val collection = if (isVideo) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }

        // A null insert result returns false before any bytes are written.
        val uri = context.contentResolver.insert(collection, values) ?: return false
        // use closes the output once the copy finishes. A null output stream returns false.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            copyStream(input, output)
        } ?: return false
        return true
    }

    private fun isSameOrigin(url: String, baseUrl: String): Boolean {
        val target = Uri.parse(url)
        val base = Uri.parse(baseUrl)
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
            target.host != null &&
            target.host.equals(base.host, ignoreCase = true) &&
            target.port == base.port
    }

    private fun copyStream(input: InputStream, output: OutputStream) {
        // An 8 KB buffer is used, and each pass writes exactly the count just read until read
        // returns -1 at the end of the stream.
        val buffer = ByteArray(8 * 1024)
        var bytes = input.read(buffer)
        while (bytes != -1) {
            output.write(buffer, 0, bytes)
            bytes = input.read(buffer)
        }
    }

    /**
     * 在主线程显示 Toast 提示
     */
    private fun showToast(context: Context, msg: String) {
        // Posting to the main looper lets this be called from the IO coroutine, since Toasts must
        // be shown on the main thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 按保存结果显示 Toast 提示
     */
    fun showToast(context: Context, success: Boolean) {
        // Lets a caller turn the Boolean from saveFromLocalUri into the same message the download
        // path shows on success.
        showToast(context, if (success) "已保存到相册" else "")
    }

}
