/*
 * Builds WeChat share requests and sends them through the WeChat open SDK, either as a mini
 * program card (the default path used by share) or as a plain webpage link. Both send methods
 * switch to the IO dispatcher, return false when WeChat is not installed, and then register the
 * app before sending. They load an optional cover image from the network, fall back to an app icon
 * or a drawn placeholder, and then fill a WXMediaMessage. Each request gets a unique transaction
 * string. All thumbnail bitmaps go through one scale-and-JPEG routine, which frees the bitmaps it
 * creates.
 */
package cn.evnevel.aitake.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Default byte budget for compressToThumbSize (32768 bytes); loadThumbBytes compresses oversized
 * downloads toward this smaller limit rather than the 128KB one.
 */
private const val THUMB_MAX_SIZE = 32 * 1024
/** 小程序 thumbData 上限 128KB */
private const val MINI_PROGRAM_THUMB_MAX_SIZE = 128 * 1024

/**
 * 微信分享工具类
 * 支持分享到微信好友（会话）和朋友圈（时间线）。
 * 默认使用小程序分享（shareMiniProgram）。
 */
object WeChatShareHelper {

    /** 分享到微信好友 */
    const val SCENE_SESSION = SendMessageToWX.Req.WXSceneSession
    /** 分享到朋友圈 */
    const val SCENE_TIMELINE = SendMessageToWX.Req.WXSceneTimeline

    /**
     * 分享新闻链接到微信（默认使用小程序分享）
     *
     * @param context 上下文
     * @param url 新闻 URL（WebView 地址，用于小程序 webpageUrl）
     * @param title 标题
     * @param description 描述
     * @param thumbnailUrl 缩略图 URL（可选）；超过 128KB 时会压缩
     * @param scene 分享场景：SCENE_SESSION 好友 / SCENE_TIMELINE 朋友圈
     * @return 是否成功调起分享
     */
    suspend fun share(
        context: Context,
        url: String,
        title: String,
        description: String,
        thumbnailUrl: String? = null,
        scene: Int = SCENE_SESSION
    ): Boolean = shareMiniProgram(context, url, title, description, thumbnailUrl, scene)

    /**
     * 分享新闻链接到微信（webpage 类型）
     */
    suspend fun shareWebpage(
        context: Context,
        url: String,
        title: String,
        description: String,
        thumbnailUrl: String? = null,
        scene: Int = SCENE_SESSION
    ): Boolean = withContext(Dispatchers.IO) {
        // The return inside apply leaves the whole withContext block, so registerApp and sendReq
        // are skipped when WeChat is missing.
        val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true).apply {
            if (!isWXAppInstalled) return@withContext false
            registerApp("YOUR_WECHAT_APP_ID")
        }
        // A null, blank or failed thumbnail URL leaves thumbData null, so the webpage message is
        // sent without a cover; there is no default-icon fallback here, unlike the mini program
        // path.
        val thumbData = thumbnailUrl?.takeIf { it.isNotBlank() }?.let { loadThumbBytes(it) }
        val obj = WXWebpageObject().apply { webpageUrl = url }
        val msg = WXMediaMessage(obj).apply {
            // take cuts the title to at most 512 characters and the description to at most 1024;
            // shorter strings pass through unchanged.
            this.title = title.take(512)
            this.description = description.take(1024)
            this.thumbData = thumbData
        }
        val req = SendMessageToWX.Req().apply {
            this.transaction = buildTransaction("webpage")
            this.message = msg
            this.scene = scene
        }
        // The Boolean from sendReq becomes the method's result and tells whether the request was
        // handed to WeChat.
        api.sendReq(req)
    }

    /**
     * 以小程序形式分享到微信（默认分享方式）
     *
     * @param context 上下文
     * @param webUrl 新闻 WebView 的 URL（用于小程序 webpageUrl）
     * @param title 卡片标题
     * @param description 卡片描述
     * @param thumbnailUrl 卡片封面图 URL（可选，不传或加载失败则用默认缩略图）；超过 128KB 时会压缩
     * @param scene 分享场景：SCENE_SESSION / SCENE_TIMELINE
     * @return 是否成功调起分享
     */
    suspend fun shareMiniProgram(
        context: Context,
        webUrl: String,
        title: String,
        description: String,
        thumbnailUrl: String? = null,
        scene: Int = SCENE_SESSION
    ): Boolean = withContext(Dispatchers.IO) {
        val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true).apply {
            if (!isWXAppInstalled) return@withContext false
            registerApp("YOUR_WECHAT_APP_ID")
        }
        // The page path is derived from the web URL, so a URL that has no "/pages/" segment opens
        // the mini program home page.
        val path = webUrlToMiniProgramPath(webUrl)
        // The cover image is tried first, and the default thumbnail is used if it is missing or
        // fails to load, so thumbData is never null here.
        val thumbData = when {
            thumbnailUrl.isNullOrBlank() -> loadDefaultThumbBytes(context)
            else -> loadThumbBytes(thumbnailUrl!!) ?: loadDefaultThumbBytes(context)
        }
        val obj = WXMiniProgramObject().apply {
            this.webpageUrl = webUrl
            this.userName = "YOUR_MINI_PROGRAM_USER_NAME"
            this.path = path
            this.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        }
        val msg = WXMediaMessage(obj).apply {
            this.title = title.take(512)
            this.description = description.take(1024)
            this.thumbData = thumbData
        }
        val req = SendMessageToWX.Req().apply {
            this.transaction = buildTransaction("miniProgram")
            this.message = msg
            this.scene = scene
        }
        api.sendReq(req)
    }

    /**
     * 将分享 URL 转换为小程序页面路径：取 "/pages/" 起的部分，找不到则返回首页路径
     */
    fun webUrlToMiniProgramPath(webUrl: String): String {
        val idx = webUrl.indexOf("/pages/")
        return when {
            idx >= 0 -> webUrl.substring(idx)
            else -> "/pages/index/index"
        }
    }

    /**
     * 加载默认分享缩略图（应用图标，找不到时用占位图），供小程序分享使用。
     * 按 128KB 上限压缩。
     */
    private fun loadDefaultThumbBytes(context: Context): ByteArray {
        return try {
            val res = context.resources
            // getIdentifier returns 0 for a missing resource, and takeIf turns that 0 into null,
            // so the lookup tries mipmap, then drawable, then the placeholder.
            val resId = res.getIdentifier("ic_launcher", "mipmap", context.packageName)
                .takeIf { it != 0 }
                ?: res.getIdentifier("ic_launcher", "drawable", context.packageName).takeIf { it != 0 }
            val bitmap = when (resId) {
                null -> createPlaceholderBitmap()
                else -> BitmapFactory.decodeResource(res, resId) ?: createPlaceholderBitmap()
            }
            // The decoded source bitmap is recycled once its compressed bytes have been produced.
            compressToThumbSize(bitmap, MINI_PROGRAM_THUMB_MAX_SIZE).also { bitmap.recycle() }
        } catch (e: Exception) {
            Log.w("WeChatShare", "load default thumb failed", e)
            // Any failure during lookup or decoding still yields bytes from a freshly drawn
            // placeholder.
            compressToThumbSize(createPlaceholderBitmap(), MINI_PROGRAM_THUMB_MAX_SIZE)
        }
    }

    private fun createPlaceholderBitmap(): Bitmap {
        // A 128x128 light grey square with a grey circle of radius 32 at its centre; it is already
        // under 150px, so compressToThumbSize does not rescale it.
        val size = 128
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(Color.parseColor("#E0E0E0"))
            val paint = Paint().apply { color = Color.GRAY }
            canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint)
        }
    }

    /**
     * 从 URL 加载缩略图；超过 128KB 时缩小并压缩
     */
    private fun loadThumbBytes(imageUrl: String): ByteArray? {
        return try {
            // The safe cast returns null for URLs whose connection is not HTTP(S), such as other
            // schemes.
            val conn = URL(imageUrl).openConnection() as? HttpURLConnection ?: return null
            conn.apply {
                // Connect and read each time out after 8 seconds; the timeout exception is caught
                // below and yields null.
                connectTimeout = 8000
                readTimeout = 8000
                doInput = true
                connect()
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) return null
            // Downloads of at most 131072 bytes are returned as-is, without decoding, so their
            // format and pixel size are not checked.
            if (bytes.size <= MINI_PROGRAM_THUMB_MAX_SIZE) return bytes
            val options = BitmapFactory.Options().apply {
                // Decodes at a quarter of the width and height; a 1200x800 image becomes 300x200
                // before compressToThumbSize scales it further.
                inSampleSize = 4
                inJustDecodeBounds = false
            }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
            // No maxBytes is passed, so the 32KB default applies.
            compressToThumbSize(bitmap).also { bitmap.recycle() }
        } catch (e: Exception) {
            Log.w("WeChatShare", "load thumb failed", e)
            null
        }
    }

    /** 缩放到 150x150 以内，并逐步降低 JPEG 质量尽量压缩到指定大小以内 */
    private fun compressToThumbSize(bitmap: Bitmap, maxBytes: Int = THUMB_MAX_SIZE): ByteArray {
        val out = ByteArrayOutputStream()
        // The scale keeps the aspect ratio inside a 150 box: 300x200 gives min(0.5, 0.75)=0.5, so
        // the result is 150x100; coerceAtLeast keeps very thin images at least 1px wide and high.
        val scaled = if (bitmap.width > 150 || bitmap.height > 150) {
            val scale = minOf(150f / bitmap.width, 150f / bitmap.height)
            val w = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val h = (bitmap.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, w, h, true).also { if (it != bitmap) bitmap.recycle() }
        } else bitmap
        // Tries qualities 85, 70, 55, 40 and 25, stopping at the first that fits; if none fits,
        // the quality-25 output is returned even if it is over maxBytes.
        for (quality in 85 downTo 20 step 15) {
            out.reset()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= maxBytes) break
        }
        if (scaled != bitmap) scaled.recycle()
        return out.toByteArray()
    }

    private fun buildTransaction(type: String): String {
        val time = System.currentTimeMillis()
        // The transaction is the type prefix, the current epoch milliseconds and the first 8 UUID
        // characters, which keeps two requests made in the same millisecond distinct.
        val uuid = UUID.randomUUID().toString().take(8)
        return "$type$time$uuid"
    }
}
