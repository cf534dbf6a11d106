/*
 * Covers the media lists reached from Home and the "我的" tab: starred, album, tag, private, history
 * and all photos. It checks their sort, filter, paging, view toggle, selection mode, batch actions
 * and uploads into an album. Tests seed the backend through the rog API before launching, then
 * open a list with openList. openList waits for a new request to that list's page endpoint and for
 * Home's "最近添加" header to disappear, so assertions see the list and not Home. Results are checked
 * on screen by content descriptions and on the backend's records, polling with await wherever the
 * app works asynchronously.
 */
package cn.evnevel.aitake

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cn.evnevel.aitake.data.api.AddRemoveStarRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyMediaRequest
import cn.evnevel.aitake.data.api.CreateAlbumRequest
import cn.evnevel.aitake.data.api.CreateMediaFileTagRequest
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest
import cn.evnevel.aitake.data.api.SetPrivateRequest
import cn.evnevel.aitake.stubs.backend.albumsOf
import cn.evnevel.aitake.stubs.backend.mediaOf
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The media lists (all, starred, private, history, album, tag): filters, sort, selection, batch actions, uploads. */
class MediaListTest : AppTest() {
    /**
     * A getter, so each use reads ApiClient.rogApi anew instead of a value fixed when the test
     * instance was built.
     */
    private val rog get() = ApiClient.rogApi
    private fun userId(): Long = app.sessionManager.loadSession()!!.userId
    private fun media(name: String) = backend.mediaOf(userId()).single { it.fileName == name }
    /**
     * Does not wait; it reports only what is on screen at the moment of the call.
     */
    private fun shows(name: String) = compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty()
    /**
     * month is 1-based and the time is 12:00. at(2022, 1, 3) is 3 January 2022 at noon, with
     * seconds and milliseconds left at their current values.
     */
    private fun at(year: Int, month: Int = 1, day: Int = 1): Long = Calendar.getInstance().apply { set(year, month - 1, day, 12, 0) }.timeInMillis

    /**
     * Tests call signIn before this, then seed data; the returned scenario is used for recreate
     * and for activity results.
     */
    private fun launchHome(): ActivityScenario<MainActivity> {
        agreePrivacy()
        val before = backend.requestCount("rog/media-file/tag-page")
        return launch().also { await { backend.requestCount("rog/media-file/tag-page") > before } }
    }

    /** Opens a list and waits until Home has left and the list's page is served. */
    private fun openList(path: String, open: () -> Unit) {
        val before = backend.requestCount(path)
        open()
        // The request count alone can rise before navigation finishes, so the wait also requires
        // Home's "最近添加" to be gone.
        await { backend.requestCount(path) > before && compose.onAllNodes(hasText("最近添加")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The hidden names are checked without waiting, right after the shown item appears, against
     * the same list.
     */
    private fun assertLists(shown: String, vararg hidden: String) {
        waitFor(hasContentDescription(shown))
        hidden.forEach { assertFalse("$it is listed", shows(it)) }
    }

    private fun back() {
        compose.onNode(hasContentDescription("返回")).performClick()
        waitFor("最近添加")
    }

    private fun openAllPhotos() = openList("rog/media-file/page-by-date") { waitFor("全部照片").performClick() }

    /**
     * Enters selection mode, taps the first node of each name, then waits for the count label; two
     * names give "已选择 2 项".
     */
    private fun select(vararg names: String) {
        waitFor("编辑").performClick()
        names.forEach { compose.onAllNodes(hasContentDescription(it))[0].performClick() }
        waitFor("已选择 ${names.size} 项")
    }

    @Test fun starredAlbumAndTagListsShowOnlyTheirOwnMedia() {
        signIn()
        // upload returns each new media id, destructured here as a, b and c.
        val (a, b, c) = listOf(upload("a.png"), upload("b.png"), upload("c.png"))
        runBlocking {
            rog.addStar(AddRemoveStarRequest(listOf(a)))
            // The album and tag names contain "/", "?" and "#", so the names exercise route
            // encoding.
            rog.copyMediaFiles(CopyMediaRequest(0, listOf(b), rog.createAlbum(CreateAlbumRequest("旅行/海边?")).data))
            rog.addTag(MediaFileTagUpdateRequest(listOf(c), listOf(rog.createMediaFileTag(CreateMediaFileTagRequest("家人#1")).data)))
        }
        launchHome()
        openList("rog/star-rel/media-file/page") { waitFor("我的收藏").performClick() }
        assertLists("a.png", "b.png", "c.png")
        back()
        // A slash, "?" or "#" in a name stays in its route segment; the title shows the name.
        openList("rog/media-file/page-by-date") { waitFor("旅行/海边?").performScrollTo().performClick() }
        assertLists("b.png", "a.png", "c.png")
        // The title shows the name with its slash as an underscore.
        waitFor("旅行_海边?")
        back()
        openList("rog/media-file/page-by-date") { waitFor("家人#1").performScrollTo().performClick() }
        assertLists("c.png", "a.png", "b.png")
        waitFor("家人#1")
    }

    @Test fun thePrivateListOpensAfterTheDeviceConfirmsTheUser() {
        signIn()
        val p = upload("p.png")
        upload("q.png")
        // Flag 1 marks p private, matching isPrivate == 1 on the backend record.
        runBlocking { rog.setPrivate(SetPrivateRequest(listOf(p), 1)) }
        launchHome()
        openTab("我的")
        val before = backend.requestCount("rog/media-file/private-page")
        waitFor("我的隐私").performScrollTo().performClick()
        compose.waitForIdle()
        // Tapping "我的隐私" alone sends no private-page request; the list waits for the device
        // confirmation.
        assertEquals(before, backend.requestCount("rog/media-file/private-page"))
        // A successful biometric prompt is what triggers the first private-page request.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await { backend.requestCount("rog/media-file/private-page") > before }
        assertLists("p.png", "q.png")
    }

    @Test fun historyListsThatMonthAndDayOnly() {
        signIn()
        // then.png is today's date in 2020; other.png is 40 days later in 2020, so its month and
        // day differ from today's.
        upload("then.png", takenAt = Calendar.getInstance().apply { set(Calendar.YEAR, 2020) }.timeInMillis)
        upload("other.png", takenAt = Calendar.getInstance().apply { set(Calendar.YEAR, 2020); add(Calendar.DAY_OF_YEAR, 40) }.timeInMillis)
        val scenario = launchHome()
        // The first "更多" belongs to the "历史的今天" section, which opens the history list filtered to
        // today's month and day.
        openList("rog/media-file/page-by-date") { waitFor("历史的今天"); compose.onAllNodes(hasText("更多"))[0].performClick() }
        assertLists("then.png", "other.png")
        // A rotation keeps the day.
        scenario.recreate()
        // After recreate, the list still holds today's date, so other.png stays hidden.
        assertLists("then.png", "other.png")
    }

    @Test fun sortAndFilterChangeTheListAndTheEndLoadsMore() {
        signIn()
        upload("old.png", takenAt = at(2020))
        upload("new.png", takenAt = at(2021))
        // Twenty items dated 1 to 20 January 2022 make 22 in all. Newest first, m19 leads and
        // old.png, from 2020, is last.
        repeat(20) { upload("m$it.png", takenAt = at(2022, 1, 1 + it)) }
        launchHome()
        openAllPhotos()
        fun first() = compose.onAllNodes(hasContentDescription(".png", substring = true))[0]
            .fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()
        waitFor(hasContentDescription("m19.png"))
        // old.png, item 22, is not in the first page.
        assertFalse(shows("old.png"))
        // The 22nd item comes with the second page, at the end of the list.
        val pages = backend.requestCount("rog/media-file/page-by-date")
        // Scrolling to the item keyed "footer" loads the next page; the second scroll reaches the
        // new end, where "没有更多了" shows.
        compose.onNode(hasScrollAction()).performScrollToKey("footer")
        await { backend.requestCount("rog/media-file/page-by-date") > pages }
        compose.onNode(hasScrollAction()).performScrollToKey("footer")
        waitFor("没有更多了")
        waitFor(hasContentDescription("old.png"))

        val sorted = backend.requestCount("rog/media-file/page-by-date")
        // The description names the current order. Tapping it flips to ascending and fetches the
        // list again.
        compose.onNode(hasContentDescription("排序：降序")).performClick()
        await { backend.requestCount("rog/media-file/page-by-date") > sorted }
        waitFor(hasContentDescription("排序：升序"))
        // Scrolled back to the top, so first() reads the oldest item.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        await { first() == "old.png" }

        compose.onNode(hasContentDescription("筛选")).performClick()
        // The first text field of the filter gets "2021"; after confirming, only new.png, dated
        // 2021, remains.
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("2021")
        waitFor("确定").performScrollTo().performClick()
        await { first() == "new.png" && !shows("old.png") && !shows("m0.png") }
    }

    @Test fun theViewToggleGoesCompactAndBackToDates() {
        signIn()
        upload("d.png")
        launchHome()
        openAllPhotos()
        waitFor("1 项")
        // The compact view loads from rog/media-file/page instead of page-by-date and drops the
        // per-day "1 项" count.
        openList("rog/media-file/page") { compose.onNode(hasContentDescription("切换视图")).performClick() }
        await { compose.onAllNodes(hasText("1 项")).fetchSemanticsNodes().isEmpty() }
        waitFor(hasContentDescription("d.png"))
        openList("rog/media-file/page-by-date") { compose.onNode(hasContentDescription("切换视图")).performClick() }
        waitFor("1 项")
    }

    @Test fun batchActionsChangeTheServerAndTheList() {
        signIn()
        upload("x.png")
        upload("y.png")
        // The album exists only so the album dialog has an entry; only the tag id is kept.
        val tag = runBlocking { rog.createAlbum(CreateAlbumRequest("旅行")); rog.createMediaFileTag(CreateMediaFileTagRequest("宠物")).data }
        launchHome()
        openAllPhotos()
        waitFor(hasContentDescription("y.png"))

        select("x.png", "y.png")
        waitFor("收藏").performClick()
        await { media("x.png").starred && media("y.png").starred }
        // "知道了" dismisses the result dialog so the next selection can start.
        waitFor("知道了").performClick()

        select("x.png")
        waitFor("加入相册").performClick()
        waitFor(hasText("旅行") and hasAnyAncestor(isDialog())).performClick()
        waitFor("确定").performClick()
        await { media("x.png").albumIds.isNotEmpty() }

        select("x.png")
        waitFor("标签与相册").performClick()
        waitFor("旅行")
        waitFor("添加标签").performClick()
        waitFor(hasText("宠物") and hasAnyAncestor(isDialog())).performClick()
        waitFor("确认").performClick()
        // The returned tag id is converted to Long to compare with the record's tagIds.
        await { tag.toLong() in media("x.png").tagIds }
        waitFor(hasText("宠物") and hasAnyAncestor(isDialog()))
        // The first "从所有媒体移除" removes the tag from every media item once "移除" is confirmed.
        compose.onAllNodes(hasContentDescription("从所有媒体移除"))[0].performClick()
        waitFor("移除").performClick()
        await { media("x.png").tagIds.isEmpty() }
        waitFor(hasText("完成") and hasAnyAncestor(isDialog())).performClick()

        waitFor("设为隐私").performClick()
        // Private media leave the all-photos list once the server marks them.
        await { media("x.png").isPrivate == 1 && !shows("x.png") }

        select("y.png")
        waitFor("删除").performClick()
        waitFor("确定").performClick()
        // Only x.png remains on the server, and it is private, so the list shows "暂无照片".
        await { backend.mediaOf(userId()).size == 1 }
        waitFor("暂无照片")
    }

    @Test fun theAlbumListPreviewsRemovesAndSetsItsCover() {
        signIn()
        // The album holds two images and a 64-byte video.
        val ids = listOf(upload("a1.png"), upload("a2.png"), upload("v.mp4", ByteArray(64) { 1 }, type = "video/mp4"))
        runBlocking { rog.copyMediaFiles(CopyMediaRequest(0, ids, rog.createAlbum(CreateAlbumRequest("旅行")).data)) }
        val album = backend.albumsOf(userId()).single()
        launchHome()
        openList("rog/media-file/page-by-date") { waitFor("旅行").performScrollTo().performClick() }
        waitFor(hasContentDescription("a1.png")).performClick()
        // The preview counts all three album items, including the video.
        waitFor("/ 3", substring = true)
        compose.onNode(hasContentDescription("关闭")).performClick()

        compose.onAllNodes(hasContentDescription("a1.png"))[0].performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("设置为相册封面").performClick()
        // The cover list becomes exactly a1's id.
        await { album.coverMediaIds == listOf(media("a1.png").id) }
        waitFor("知道了").performClick()

        select("v.mp4")
        waitFor("设为封面").performClick()
        // A video cannot be a cover, so the app asks for an image instead.
        waitFor("请选择图片设为封面")
        waitFor("知道了").performClick()
        waitFor("完成").performClick()

        compose.onAllNodes(hasContentDescription("a2.png"))[0].performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("从相册移除").performClick()
        // a2 leaves the album on the server and disappears from the album's list.
        await { album.id !in media("a2.png").albumIds && !shows("a2.png") }
    }

    @Test fun aPickedPhotoUploadsIntoTheAlbumAndJoinsTheList() {
        signIn()
        val albumId = runBlocking { rog.createAlbum(CreateAlbumRequest("旅行")).data }
        val scenario = launchHome()
        openList("rog/media-file/page-by-date") { waitFor("旅行").performScrollTo().performClick() }
        waitFor("暂无照片")
        compose.onNode(hasContentDescription("上传到云端")).performClick()
        waitFor("从手机上传").performClick()
        val file = File(app.cacheDir, "picked.png").apply { writeBytes(png(0x336699)) }
        // Polls until the app has launched a picker for a result; peek leaves the intent queued
        // for the next block to take.
        await { scenario.let { s -> var started: Intent? = null; s.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent }; started != null } }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult.intent
            // Replies RESULT_OK with the file's URI in ClipData, the form a multi-select picker
            // returns.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(file)) })
        }
        waitFor("已选择 1 张")
        waitFor("上传").performClick()
        await { backend.mediaOf(userId()).size == 1 }
        // The picked photo is uploaded into this album and no other.
        assertEquals(setOf(albumId.toLong()), backend.mediaOf(userId()).single().albumIds)
        waitFor(hasContentDescription(backend.mediaOf(userId()).single().fileName))
    }

    @Test fun mediaChosenFromTheCloudJoinTheAlbum() {
        signIn()
        upload("cloud.png")
        // cloud.png is uploaded first, so it is the oldest of 31 items and comes after m29 down to
        // m0.
        repeat(30) { upload("m$it.png") }
        runBlocking { rog.createAlbum(CreateAlbumRequest("旅行")) }
        launchHome()
        openList("rog/media-file/page-by-date") { waitFor("旅行").performScrollTo().performClick() }
        waitFor("暂无照片")
        compose.onNode(hasContentDescription("上传到云端")).performClick()
        waitFor("从云端选择").performClick()
        // 取消全选 clears what 全选 selected, also when the next page came in between.
        waitFor(hasContentDescription("m29.png"))
        waitFor("全选").performClick()
        // "已选 30 张" shows that 全选 selected only the 30 items loaded at that time; cloud.png was
        // not yet loaded.
        waitFor("已选 30 张")
        // Scrolling the picker, the last scrollable, to index 11 loads the next page, which brings
        // in cloud.png.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(11)
        waitFor(hasContentDescription("cloud.png"))
        waitFor("取消全选").performClick()
        waitFor("全选")
        // No "已选" label remains, so 取消全选 cleared every selection, including items loaded after 全选.
        compose.onNode(hasText("已选", substring = true)).assertDoesNotExist()
        waitFor(hasContentDescription("cloud.png")).performClick()
        waitFor("已选 1 张")
        waitFor("确定").performClick()
        await { media("cloud.png").albumIds.isNotEmpty() }
        waitFor(hasContentDescription("cloud.png"))
        // After confirming, the cloud picker is closed.
        assertTrue(compose.onAllNodes(hasText("从云端选择")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun anEmptyListAndAnEmptySelectionDoNothing() {
        signIn()
        launchHome()
        openAllPhotos()
        waitFor("暂无照片")
        waitFor("编辑").performClick()
        // 全选 on an empty list selects nothing, so delete and star stay disabled.
        waitFor("全选").performClick()
        waitFor("删除")
        compose.onNode(hasText("删除")).assertIsNotEnabled()
        compose.onNode(hasText("收藏")).assertIsNotEnabled()
    }

    @Test fun aFailedBatchActionShowsItsAlert() {
        signIn()
        val id = upload("gone.png")
        launchHome()
        openAllPhotos()
        waitFor(hasContentDescription("gone.png"))
        // Deleted on the server behind the UI, so the star request must fail.
        runBlocking { rog.deleteMediaFileList(id.toString()) }
        select("gone.png")
        waitFor("收藏").performClick()
        // Matched as a substring because the failure message carries details after "收藏失败".
        waitFor("收藏失败", substring = true)
    }
}
