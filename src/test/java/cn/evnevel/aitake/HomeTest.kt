/*
 * Exercises the Home tab end to end under Robolectric. Each test agrees to the privacy prompt and
 * signs in, then seeds media, albums or tags through uploads and the rog API. It then launches the
 * app and checks Compose semantics nodes together with the backend's stored records. launchHome is
 * the sync point every test depends on: it waits for a tag-page request newer than any made before
 * launch, so later checks see Home's loaded sections. UI actions complete asynchronously, so their
 * effects are polled with await on the backend's media records.
 */
package cn.evnevel.aitake

import android.app.DownloadManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.VideoView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CreateAlbumRequest
import cn.evnevel.aitake.data.api.CreateMediaFileTagRequest
import cn.evnevel.aitake.stubs.backend.mediaOf
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Home tab with media uploaded to the stand-in, its preview and its action sheets. */
class HomeTest : AppTest() {
    /**
     * Only the year is replaced, so month, day and time stay as now. thisDayIn(2019) is today's
     * date in 2019, which places an item in Home's year row for that year.
     */
    private fun thisDayIn(year: Int): Long = Calendar.getInstance().apply { set(Calendar.YEAR, year) }.timeInMillis

    /**
     * The !! fails the test when there is no session, so this may only be called after signIn.
     */
    private fun signedInUserId(): Long = app.sessionManager.loadSession()!!.userId

    /**
     * single throws on zero or several matches, so each test gives its uploads distinct file
     * names.
     */
    private fun media(name: String) = backend.mediaOf(signedInUserId()).single { it.fileName == name }

    /** Launches the app on Home and waits until Home's sections are loaded (tags come last). */
    private fun launchHome() {
        // The count is taken before launch and compared to a newer value, so tag-page requests
        // from earlier steps cannot satisfy the wait.
        val before = backend.requestCount("rog/media-file/tag-page")
        launch()
        await { backend.requestCount("rog/media-file/tag-page") > before }
        compose.waitForIdle()
    }

    private fun start() {
        agreePrivacy()
        signIn()
    }

    @Test fun homeShowsUploadedMediaInItsSections() {
        start()
        // old.png is dated today in 2020 and lands under "2020年"; new.png has no takenAt and is
        // expected under "最近添加".
        upload("old.png", takenAt = thisDayIn(2020))
        upload("new.png")
        // The album and tag are created on the server before launch, so Home's first load already
        // contains them.
        runBlocking {
            ApiClient.rogApi.createAlbum(CreateAlbumRequest(albumName = "旅行"))
            ApiClient.rogApi.createMediaFileTag(CreateMediaFileTagRequest(name = "家人"))
        }
        launchHome()
        waitFor("2020年")
        waitFor("最近添加")
        // fetchSemanticsNodes does not wait; it is enough here because the waits before it passed.
        compose.onAllNodes(hasContentDescription("new.png")).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // Album and tag sections sit below the first screen, so they are scrolled into view to
        // prove they are laid out.
        waitFor("旅行").performScrollTo()
        waitFor("家人").performScrollTo()
    }

    @Test fun anEmptyHomeInvitesAnUpload() {
        start()
        launchHome()
        waitFor("还没有照片，快去上传吧")
        // With no media the history section is absent altogether, not shown empty.
        compose.onNode(hasText("历史的今天")).assertDoesNotExist()
    }

    @Test fun thePreviewOpensAtTheTappedItemAndSetsPrivate() {
        start()
        upload("a.png", takenAt = thisDayIn(2019))
        // The two items are one second apart on the same 2019 day, so both fall into one history
        // row.
        upload("b.png", takenAt = thisDayIn(2019) + 1000)
        launchHome()
        waitFor("2019年")
        // The first row on screen is the history row; its second item opens the preview there.
        val second = compose.onAllNodes(hasContentDescription("a.png") or hasContentDescription("b.png"))[1]
        // The tapped item's name is read back from its node, so the privacy checks follow
        // whichever file is actually second.
        val name = second.fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()
        second.performClick()
        // "2 / 2" shows the preview opened at the tapped, second item rather than the first.
        waitFor("2 / 2")
        waitFor("设为隐私").performClick()
        await { media(name).isPrivate == 1 }
        compose.onNode(hasContentDescription("关闭")).performClick()
        // After closing, the now-private item is gone from Home entirely.
        await { compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aVideoPlaysInThePreviewAndDownloadsWithTheUsersToken() {
        start()
        // The 64-byte body is uploaded with a video/mp4 type, so the preview takes its video path.
        upload("v.mp4", ByteArray(64) { 1 }, takenAt = thisDayIn(2019), type = "video/mp4")
        launchHome()
        waitFor("2019年")
        compose.onAllNodes(hasContentDescription("v.mp4"))[0].performClick()
        waitFor("1 / 1")
        // Depth-first search of a view tree for the first VideoView; the player is an Android
        // view, not a Compose node, so semantics matchers cannot find it.
        fun videoIn(view: View): VideoView? = view as? VideoView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { videoIn(g.getChildAt(it)) } }
        // Every window root is searched, because the preview need not live in the activity's main
        // window.
        val roots = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }
        val video = shadowOf(roots.firstNotNullOf(::videoIn))
        assertTrue(video.videoURIString.startsWith(backend.baseUrl) && video.videoURIString.endsWith("/v.mp4"))
        // The shadow reports START only after start() was called on the view, so the video is
        // playing and not just loaded.
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        waitFor("下载").performClick()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Enqueueing happens asynchronously after the click, so the shadow's request count is
        // polled.
        await { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(video.videoURIString, request.uri.toString())
        // The download request must carry "Bearer " plus the session token, the same credentials
        // the signed-in user's API calls use.
        assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer " + app.sessionManager.loadSession()!!.token })
    }

    @Test fun theActionSheetStarsTagsAndDeletes() {
        start()
        upload("c.png")
        runBlocking { ApiClient.rogApi.createMediaFileTag(CreateMediaFileTagRequest(name = "宠物")) }
        launchHome()
        // Waits for Home, then long-presses the first c.png tile through its OnLongClick semantics
        // action, which opens the action sheet.
        fun longPress() = waitFor("最近添加").let { compose.onAllNodes(hasContentDescription("c.png"))[0].performSemanticsAction(SemanticsActions.OnLongClick) }

        longPress()
        waitFor("收藏").performClick()
        await { media("c.png").starred }
        // Once starred, the tile shows a badge described as "已收藏".
        waitFor(hasContentDescription("已收藏"))
        longPress()
        // The sheet now offers "取消收藏", so it reflects the new star state.
        waitFor("取消收藏")
        waitFor("添加标签").performClick()
        // The match is limited to the dialog, because the tag name "宠物" may also appear in Home's
        // tag section.
        waitFor(hasText("宠物") and hasAnyAncestor(isDialog())).performClick()
        waitFor("确认").performClick()
        await { media("c.png").tagIds.isNotEmpty() }

        longPress()
        waitFor("删除").performClick()
        waitFor("确定").performClick()
        // Deleting the only item empties the user's media on the server, and Home falls back to
        // its empty prompt.
        await { backend.mediaOf(signedInUserId()).isEmpty() }
        waitFor("还没有照片，快去上传吧")
    }

    @Test fun detailsAndSimilarImagesFromTheActionSheet() {
        start()
        // Both files have the same pixel colour, so each image has at least one similar image.
        upload("d1.png", png(0x123456))
        upload("d2.png", png(0x123456))
        launchHome()
        waitFor("最近添加")
        compose.onAllNodes(hasContentDescription("d1.png"))[0].performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("详情").performClick()
        waitFor("详情信息")
        waitFor("d1.png")
        compose.onNode(hasContentDescription("关闭")).performClick()

        compose.onAllNodes(hasContentDescription("d1.png"))[0].performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("相似图片").performClick()
        // Matched as a substring because the similarity text includes a value.
        waitFor("相似度", substring = true)
    }

    @Test fun aFailedActionShowsItsAlert() {
        start()
        val id = upload("gone.png")
        launchHome()
        waitFor("最近添加")
        // The file is deleted on the server behind the UI, so Home still shows a tile whose star
        // request must fail.
        runBlocking { ApiClient.rogApi.deleteMediaFileList(id.toString()) }
        compose.onAllNodes(hasContentDescription("gone.png"))[0].performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("收藏").performClick()
        waitFor("操作失败", substring = true)
        // The failed star created nothing: no starred record exists, and the deleted file stays
        // gone.
        assertFalse(backend.mediaOf(signedInUserId()).any { it.starred })
        assertEquals(0, backend.mediaOf(signedInUserId()).size)
    }
}
