/*
 * Installs a ContentProvider under the "media" authority that plays the device's MediaStore, and
 * uses it to drive the local photo screen. TestMediaProvider keeps rows backed by temp files.
 * Tests add rows, the app queries them through image or video URIs and reads their bytes through
 * openFile, and saving from the preview goes through insert and then a write. LocalPhotosTest
 * opens Home and taps "本地照片", and waits for the device-file md5 check when rows exist. It then
 * asserts on day grouping, per-item upload badges and the backend's stored media. The gate latch
 * and the reads counter let a test hold uploads in the middle of a read and count read attempts.
 */
package cn.evnevel.aitake

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import cn.evnevel.aitake.stubs.backend.addMedia
import cn.evnevel.aitake.stubs.backend.mediaOf
import java.io.File
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The device's MediaStore in a test: image and video rows with real files behind them. */
class TestMediaProvider : ContentProvider() {
    /**
     * id is the row's 1-based position when added, and video decides which query returns it. file
     * holds the bytes that openFile serves.
     */
    class Row(val id: Long, val video: Boolean, val takenAt: Long, val file: File)
    /**
     * Synchronized, because the test thread adds rows while provider calls from the app read them.
     */
    val rows: MutableList<Row> = java.util.Collections.synchronizedList(mutableListOf())
    /** While set, reads of a file wait until it opens. */
    @Volatile var gate: CountDownLatch? = null
    /**
     * Counts openFile calls in mode "r"; it is Volatile so the test's await sees updates made on
     * the app's threads.
     */
    @Volatile var reads = 0

    /**
     * The id is rows.size + 1, so ids run 1, 2, 3 in add order and row n sits at rows[n - 1]. For
     * example, the third add gets id 3 and is rows[2].
     */
    fun add(takenAt: Long, bytes: ByteArray, video: Boolean = false): Row =
        Row(rows.size + 1L, video, takenAt, File.createTempFile("media", null).apply { writeBytes(bytes) }).also { rows += it }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // The cursor's columns are exactly the caller's projection, so the values below must
        // follow its order.
        val cursor = MatrixCursor(projection)
        // A row is returned only if its video flag equals whether "video" is a path segment of the
        // URI. A video collection URI therefore lists only videos, and any other URI only images.
        rows.filter { it.video == "video" in uri.pathSegments }.forEach { r ->
            cursor.addRow(projection!!.map { column ->
                when (column) {
                    "_id" -> r.id
                    "datetaken" -> r.takenAt
                    "width", "height" -> 8
                    "mime_type" -> if (r.video) "video/mp4" else "image/png"
                    "duration" -> 3000L
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only reads count and can wait. While a gate is set, each read blocks until the latch
        // opens or 20 seconds pass, so uploads stay in progress.
        if (mode == "r") { reads++; gate?.await(20, TimeUnit.SECONDS) }
        // The row is found by the id at the end of the URI; first throws when no row has that id.
        val file = rows.first { it.id == ContentUris.parseId(uri) }.file
        // A row whose file was deleted gives FileNotFoundException, the same failure the app meets
        // when a device file is gone.
        if (!file.exists()) throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * A save arrives here: a row stamped now with an empty file is added, and its content URI is
     * returned. The bytes only appear when the app later opens that URI for writing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, add(System.currentTimeMillis(), ByteArray(0), "video" in uri.pathSegments).id)
}

/** The local photo library: the device's media by day, backed up to the stand-in, preview and save. */
class LocalPhotosTest : AppTest() {
    /**
     * A new provider, and so an empty row list, is set up for every test instance.
     */
    private val device = Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")

    /**
     * month is 1-based and converted to Calendar's 0-based field; minutes and seconds are zeroed
     * and milliseconds keep their current value. For example, at(2024, 5, 3) is 3 May 2024 at
     * 10:00.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int = 10): Long =
        Calendar.getInstance().apply { set(year, month - 1, day, hour, 0, 0) }.timeInMillis

    private fun userId(): Long = app.sessionManager.loadSession()!!.userId

    private fun start() {
        agreePrivacy()
        signIn()
        // Without these read grants the app could not query the provider's images and videos.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /** Opens Home and its "本地照片" quick action, and waits until the device's media are checked. */
    private fun openLocalPhotos() {
        // Same tag-page wait as Home uses, so the quick action is tapped only after Home has
        // loaded.
        val home = backend.requestCount("rog/media-file/tag-page")
        launch()
        await { backend.requestCount("rog/media-file/tag-page") > home }
        // The device-file-md5-list request marks that the device's media were checked against the
        // backend. It is awaited only when rows exist, because an empty library sends none.
        val checked = backend.requestCount("rog/media-file/device-file-md5-list")
        waitFor("本地照片").performClick()
        if (device.rows.isNotEmpty()) await { backend.requestCount("rog/media-file/device-file-md5-list") > checked }
        compose.waitForIdle()
    }

    private fun count(description: String) =
        compose.onAllNodes(hasContentDescription(description), useUnmergedTree = true).fetchSemanticsNodes().size

    @Test fun deviceMediaAreListedByDayWithTheirBackedUpState() {
        start()
        device.add(at(2024, 5, 3), png(0xff0000))
        device.add(at(2024, 5, 3, 11), byteArrayOf(1, 2, 3), video = true)
        val old = device.add(at(2023, 12, 25), png(0x00ff00))
        // Registering old's bytes with this device's name, platform "ANDROID" and the row id as
        // identifier lets the check match it to device row old.
        backend.addMedia(userId(), "old.png", "image/png", old.file.readBytes(),
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}", platform = "ANDROID", identifier = old.id.toString())
        openLocalPhotos()
        val newer = waitFor("2024-05-03").fetchSemanticsNode().boundsInRoot.top
        // The newer day's header sits above the older one, so days are listed newest first.
        assertTrue(newer < waitFor("2023-12-25").fetchSemanticsNode().boundsInRoot.top)
        // The 2023 day holds only its uploaded item and reads "已全部上传"; the 2024 day still has
        // items and offers "上传当天".
        waitFor("已全部上传")
        waitFor("上传当天")
        // Of three rows, one is already uploaded and two are not. The 2024 video counts as one
        // "视频", and the two images count as "照片".
        assertEquals(1, count("已上传"))
        assertEquals(2, count("上传"))
        assertEquals(1, count("视频"))
        assertEquals(2, count("照片"))
    }

    @Test fun oneItemAndOneDayAreBackedUpAndShownOnHome() {
        start()
        val single = device.add(at(2024, 5, 3), png(0x0000ff))
        device.add(at(2024, 5, 2), png(0x00ffff))
        device.add(at(2024, 5, 2, 11), png(0xffff00))
        openLocalPhotos()
        // The first "上传" button belongs to single, because 3 May is the newest day.
        compose.onAllNodes(hasContentDescription("上传"))[0].performClick()
        await { backend.mediaOf(userId()).size == 1 }
        val first = backend.mediaOf(userId()).single()
        assertEquals(single.id.toString(), first.identifier)
        assertEquals("ANDROID", first.platform)
        // Compared in whole seconds, so only the milliseconds of the capture time may differ.
        assertEquals(single.takenAt / 1000, first.fileCreateTime / 1000)
        assertArrayEquals(single.file.readBytes(), first.file.bytes)

        await { count("已上传") == 1 }
        // Uploading the 2 May day adds its two items, which brings the total from 1 to 3.
        waitFor("上传当天").performClick()
        await { backend.mediaOf(userId()).size == 3 }
        await { count("已上传") == 3 }
        compose.onNode(hasContentDescription("返回")).performClick()
        // After going back, Home shows the newly uploaded file under its server file name.
        waitFor(hasContentDescription(first.fileName))
    }

    @Test fun waitingItemsAreCancelledForADayAndForAll() {
        start()
        // Four items on 3 May at 10:00 to 13:00 and two on 1 May. Each has its own colour, so
        // every file differs in content.
        repeat(4) { device.add(at(2024, 5, 3, 10 + it), png(it)) }
        repeat(2) { device.add(at(2024, 5, 1, 10 + it), png(10 + it)) }
        openLocalPhotos()
        // The gate is set after the md5 check, so only the uploads started from here block in
        // openFile.
        device.gate = CountDownLatch(1)
        waitFor("全部上传").performClick()
        // With reads held, three uploads are in progress and the other three of the six are
        // waiting.
        await { count("上传中") == 3 && count("等待上传") == 3 }
        // Cancelling the second day's waiting items leaves one waiting, so that day held two of
        // them.
        compose.onAllNodes(hasText("取消等待"))[1].performClick()
        await { count("等待上传") == 1 }
        waitFor("取消全部等待").performClick()
        await { count("等待上传") == 0 }
        // Opening the gate lets the three in-progress uploads finish. The cancelled items stay not
        // uploaded, which leaves three "上传" buttons.
        device.gate!!.countDown()
        await { count("已上传") == 3 }
        assertEquals(3, backend.mediaOf(userId()).size)
        assertEquals(3, count("上传"))
    }

    @Test fun anEmptyLibrarySaysSo() {
        start()
        val checked = backend.requestCount("rog/media-file/device-file-md5-list")
        openLocalPhotos()
        waitFor("没有本地照片")
        compose.onNode(hasText("全部上传") and hasClickAction()).assertIsNotEnabled()
        // With no rows, the md5 check request is never sent.
        assertEquals(checked, backend.requestCount("rog/media-file/device-file-md5-list"))
    }

    @Test fun thePreviewSavesTheItemToTheDevice() {
        start()
        device.add(at(2024, 5, 3, 11), png(0x111111))
        val second = device.add(at(2024, 5, 3), png(0x222222))
        openLocalPhotos()
        // Within a day the 11:00 item comes first, so index 1 is second, the 10:00 item.
        compose.onAllNodes(hasContentDescription("照片"))[1].performClick()
        waitFor("2 / 2")
        waitFor("保存到相册").performClick()
        // Saving inserts a third row with an empty file and then writes to it, so the wait also
        // requires the file to have content.
        await { device.rows.size == 3 && device.rows[2].file.length() > 0 }
        // The saved copy is byte for byte the previewed item.
        assertArrayEquals(second.file.readBytes(), device.rows[2].file.readBytes())
        await { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
    }

    @Test fun anItemWhoseFileIsGoneStaysNotBackedUp() {
        start()
        // The row stays listed but its file is deleted, so reading it throws
        // FileNotFoundException.
        device.add(at(2024, 5, 3), png(0x333333)).file.delete()
        openLocalPhotos()
        compose.onAllNodes(hasContentDescription("上传"))[0].performClick()
        // Exactly one read was attempted before the upload gave up.
        await { device.reads == 1 }
        // The item goes back to offering "上传", with nothing left uploading, and the server
        // receives nothing.
        await { count("上传") == 1 && count("上传中") == 0 }
        assertEquals(0, backend.mediaOf(userId()).size)
    }
}
