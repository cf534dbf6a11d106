/*
 * Drives media sharing end to end through the app's screens and directly through ApiClient, and
 * checks each effect against the backend's records of shares, media and visits. Most tests sign in
 * one or two users in turn. userId() reads whichever session is current, so the same call names
 * the owner before the second signIn and the visitor after it. launchHome and openMyShares record
 * a request count first and then wait for it to rise, which shows that a screen has fetched its
 * data and has not merely appeared. One test creates its share through the dialog; the others use
 * createShare to skip the UI.
 */
package cn.evnevel.aitake

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaShareCreateRequest
import cn.evnevel.aitake.stubs.backend.mediaOf
import cn.evnevel.aitake.stubs.backend.shareVisits
import cn.evnevel.aitake.stubs.backend.sharesOf
import cn.evnevel.aitake.ui.share.MediaShareDetailViewModel
import cn.evnevel.aitake.ui.share.MyShareViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Share links of media: created from the media list, opened by link or from my shares, saved to
 * one's photos, changed by the owner, deleted. Screen width 320dp for the dialog's text fields
 * (robolectric/robolectric#8460).
 */
@Config(qualifiers = "w320dp-h891dp")
class ShareTest : AppTest() {
    /**
     * Read fresh on every call, so after signIn switches users the result switches too: inside the
     * visitor's await it is the visitor's id.
     */
    private fun userId(): Long = app.sessionManager.loadSession()!!.userId

    /**
     * Without a link, returns only once the tag-page request count has risen past its value from
     * before launch. With a link, the caller waits instead for whatever the link opens.
     */
    private fun launchHome(link: String? = null): androidx.test.core.app.ActivityScenario<MainActivity> {
        val before = backend.requestCount("rog/media-file/tag-page")
        return launch(link).also { if (link == null) await { backend.requestCount("rog/media-file/tag-page") > before } }
    }

    /**
     * Counting my-visits requests before the click lets the wait tell a new fetch apart from one
     * made earlier in the test.
     */
    private fun openMyShares() {
        openTab("我的")
        val before = backend.requestCount("rog/media-share/my-visits")
        waitFor("我的分享").performScrollTo().performClick()
        await { backend.requestCount("rog/media-share/my-visits") > before }
    }

    /**
     * Creates a share for the signed-in user without the UI, always named 春游 with VIEW and PUBLIC,
     * so screens can later find it by that name. Returns the response's data, which callers unwrap
     * with !!.
     */
    private fun createShare(vararg ids: Int) = runBlocking {
        ApiClient.mediaShareApi.createShare(MediaShareCreateRequest(ids.toList(), "春游", null, "VIEW", "PUBLIC")).data
    }

    @Test fun mediaSharedFromTheListAreOpenedByLinkSavedAndListedOnBothSides() {
        agreePrivacy()
        val owner = signIn()
        upload("a.png"); upload("b.png")
        val first = launchHome()
        val before = backend.requestCount("rog/media-file/page-by-date")
        waitFor("全部照片").performClick()
        await { backend.requestCount("rog/media-file/page-by-date") > before }
        waitFor("编辑").performClick()
        listOf("a.png", "b.png").forEach { waitFor(hasContentDescription(it)).performClick() }
        waitFor("已选择 2 项")
        waitFor("分享").performScrollTo().performClick()
        waitFor("分享名称")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("春游")
        waitFor("创建").performClick()
        waitFor("分享创建成功")
        // single() also asserts that exactly one share exists. Both uploads must be in it,
        // compared as sets, so their order isn't checked.
        val share = backend.sharesOf(userId()).single()
        assertEquals(backend.mediaOf(userId()).map { it.id }.toSet(), share.mediaIds.toSet())
        first.close()

        // A second user opens the link: the share opens after sign-in and its visit is recorded.
        val visitor = signIn()
        val second = launchHome(share.url)
        waitFor(hasContentDescription("b.png"))
        // The owner is shown as 用户 plus the last four digits of the phone number signIn returned,
        // so a number ending 8000 gives 用户8000.
        waitFor("分享者：用户" + owner.takeLast(4))
        waitFor("全部保存到我的相册").performClick()
        // userId() is now the visitor's, so this waits until saving has copied both files into the
        // visitor's own media.
        await { backend.mediaOf(userId()).map { it.fileName }.sorted() == listOf("a.png", "b.png") }
        waitFor("已提交，正在保存到您的相册")
        waitFor("知道了").performClick()
        compose.onNode(hasContentDescription("返回")).performClick()
        openMyShares()
        waitFor("我访问的").performClick()
        waitFor("春游")
        waitFor("用户" + owner.takeLast(4), substring = true)
        second.close()

        // The owner sees the share and who opened it.
        signIn(owner)
        launchHome()
        openMyShares()
        waitFor("春游")
        waitFor(hasContentDescription("访问记录")).performClick()
        waitFor("用户" + visitor.takeLast(4))
    }

    @Test fun theOwnerAddsFromTheCloudRemovesMediaAndDeletesTheShare() {
        agreePrivacy()
        signIn()
        val a = upload("a.png")
        upload("c.png")
        createShare(a)
        val share = backend.sharesOf(userId()).single()
        launchHome()
        openMyShares()
        waitFor("春游").performClick()
        waitFor(hasContentDescription("a.png"))
        waitFor(hasContentDescription("添加到分享")).performClick()
        waitFor("从云端选择").performClick()
        waitFor(hasContentDescription("c.png")).performClick()
        waitFor("已选 1 张")
        waitFor("确定").performClick()
        // share is the backend record fetched before the UI change. The wait relies on its
        // mediaIds changing in place, from 1 to 2 once c.png is added.
        await { share.mediaIds.size == 2 }
        waitFor("编辑").performClick()
        compose.onAllNodes(hasContentDescription("a.png"))[0].performClick()
        waitFor("已选择 1 项")
        // 全选 on a partial selection selects every item; 取消全选 clears them.
        waitFor("全选").performClick()
        waitFor("已选择 2 项")
        waitFor("取消全选").performClick()
        waitFor("已选择 0 项")
        compose.onAllNodes(hasContentDescription("a.png"))[0].performClick()
        waitFor("已选择 1 项")
        waitFor("移除").performClick()
        // Maps the remaining ids back to file names, so after a.png is removed the share must hold
        // exactly [c.png].
        await { share.mediaIds.map { backend.mediaOf(userId()).single { m -> m.id == it }.fileName } == listOf("c.png") }

        compose.onNode(hasContentDescription("返回")).performClick()
        waitFor(hasContentDescription("删除分享")).performClick()
        waitFor("删除").performClick()
        await { backend.sharesOf(userId()).isEmpty() }
        waitFor("暂无分享")
    }

    @Test fun theOwnerOpensTheLinkWithoutAVisitAndUploadsAPhotoFromThePhoneIntoIt() {
        agreePrivacy()
        signIn()
        val data = createShare(upload("a.png"))!!
        val scenario = launchHome(data.shareUrl)
        waitFor(hasContentDescription("a.png"))
        waitFor(hasContentDescription("添加到分享")).performClick()
        waitFor("从手机上传").performClick()
        val file = File(app.cacheDir, "picked.png").apply { writeBytes(png(0x336699)) }
        // peek leaves the pending picker request in place. The wait only observes it, and the next
        // block can still take it with nextStartedActivityForResult.
        await { var started: Intent? = null; scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent }; started != null }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult.intent
            // Answers the picker as if one file was chosen, passed as a single raw URI in
            // clipData.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(file)) })
        }
        waitFor("上传").performClick()
        val share = backend.sharesOf(userId()).single()
        await { share.mediaIds.size == 2 }
        // The new upload is the share's second id. Its file name, looked up in the backend, must
        // appear in the grid.
        waitFor(hasContentDescription(backend.mediaOf(userId()).single { it.id == share.mediaIds[1] }.fileName))
        // The owner opening their own link must not count as a visit.
        assertTrue(backend.shareVisits.none { it.shareId == share.id })
    }

    @Test fun aVisitIsDeletedFromMyVisits() {
        agreePrivacy()
        val owner = signIn()
        val token = createShare(upload("a.png"))!!.shareToken!!
        signIn()
        // Fetching the share's info as the second user records the visit without going through the
        // screen.
        runBlocking { ApiClient.mediaShareApi.getShareInfo(token) }
        launchHome()
        openMyShares()
        waitFor("我访问的").performClick()
        waitFor("用户" + owner.takeLast(4), substring = true)
        // The visit's row: open, share, delete (its icons have no labels).
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().let { compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[it.size - 1] }.performClick()
        await { backend.shareVisits.none { it.userId == userId() } }
        waitFor("暂无分享")
    }

    /**
     * 25 uploads make one 25-item share plus 25 one-item shares, 26 shares in all. With 20 on each
     * first page, the second pages hold 5 and 6. Calling each load-more twice while the first call
     * is in flight must still append those pages only once.
     */
    @Test fun aSecondLoadMoreWhileOneIsInFlightAppendsThePageOnce() {
        agreePrivacy()
        signIn()
        val ids = (1..25).map { upload("m$it.png") }
        val token = createShare(*ids.toIntArray())!!.shareToken!!
        repeat(25) { createShare(ids[it]) }
        answerApiCallsOnOkHttpThreads()
        val detail = MediaShareDetailViewModel().apply { shareToken = token }
        val mine = MyShareViewModel()
        detail.loadMedia(true)
        mine.loadMyShares(true)
        await { detail.mediaList.value.size == 20 && mine.myShares.value.size == 20 }
        detail.loadMedia(false)
        detail.loadMedia(false)
        mine.loadMyShares(false)
        mine.loadMyShares(false)
        await { detail.mediaList.value.size >= 25 && mine.myShares.value.size >= 26 }
        // Gives any duplicate append time to land, so the exact counts below would catch it.
        runFor(200)
        assertEquals(25, detail.mediaList.value.size)
        assertEquals(26, mine.myShares.value.size)
    }

    @Test fun anUnknownTokenShowsTheServersError() {
        agreePrivacy()
        signIn()
        // sNOPE is a token the backend doesn't know, so the screen must show the server's message
        // for it.
        launchHome("https://share-host.example/share?token=sNOPE")
        waitFor("分享不存在或已失效")
    }
}
