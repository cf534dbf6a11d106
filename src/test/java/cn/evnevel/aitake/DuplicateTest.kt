/*
 * Drives the duplicate clean-up flow end to end. It uploads images as a signed-in user, launches
 * MainActivity, and checks both the screen texts and which files the backend still holds.
 * openFromHome creates two identical images with different taken times plus one other image, then
 * brings the clean-up screen to one of two selected. The tests then open the preview, submit, or
 * make the server refuse.
 */
package cn.evnevel.aitake

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.stubs.backend.mediaOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The duplicate clean-up screen, reached from Home's duplicates section and from Profile. */
class DuplicateTest : AppTest() {
    /**
     * The file names the backend holds for the signed-in user, used to see which copy a submit
     * removed.
     */
    private fun names() = backend.mediaOf(app.sessionManager.loadSession()!!.userId).map { it.fileName }.toSet()

    /** Two identical images (the older first) and one other; opens the clean-up from Home. */
    private fun openFromHome(): Int {
        agreePrivacy()
        signIn()
        val older = upload("old.png", png(0x336699), takenAt = 1_600_000_000_000)
        upload("new.png", png(0x336699), takenAt = 1_700_000_000_000)
        upload("other.png", png(0x996633))
        // The request count is read before launch, so the wait below is for this launch's own Home
        // load.
        val before = backend.requestCount("rog/media-file/tag-page")
        launch()
        await { backend.requestCount("rog/media-file/tag-page") > before }
        waitFor("发现 1 组重复照片")
        waitFor("去清理").performClick()
        // One of the two identical copies starts out selected.
        waitFor("已选择 1 / 2 张")
        return older
    }

    @Test fun identicalUploadsFormOneGroupAndThePreviewOpensAtTheTappedImage() {
        openFromHome()
        waitFor("提交处理 (1组)")
        // Taps the second clickable row that shows an upload time; the preview must open on that
        // image, showing 2 / 2.
        compose.onAllNodes(hasClickAction() and hasText("上传:", substring = true))[1].performClick()
        waitFor("2 / 2")
    }

    @Test fun keepingTheChosenImageDeletesTheOtherAndHomeFollows() {
        openFromHome()
        waitFor("选择").performClick()
        waitFor("已选择 2 / 2 张")
        // Tapping 已选择 on one item after selecting all brings the count back to one of two.
        waitFor("已选择").performClick()
        waitFor("已选择 1 / 2 张")
        waitFor("提交处理 (1组)").performClick()
        waitFor("处理完成")
        // new.png and other.png remain, so the older identical copy was the one deleted.
        assertEquals(setOf("new.png", "other.png"), names())
        waitFor("完成").performClick()
        waitFor("最近添加")
        // After returning to Home, the duplicates banner must disappear once Home has reloaded.
        await { compose.onAllNodes(hasText("发现 1 组重复照片")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun nothingToCleanShowsTheFinishedState() {
        agreePrivacy()
        signIn()
        upload("only.png")
        launch()
        openTab("我的")
        waitFor("重复清理").performScrollTo().performClick()
        waitFor("所有重复照片组已处理完毕")
    }

    @Test fun aRefusedSubmitShowsTheServersMessage() {
        val older = openFromHome()
        // Deletes the older copy directly through the API, so the group the screen submits no
        // longer exists on the server.
        runBlocking { ApiClient.rogApi.deleteMediaFileList(older.toString()) }
        waitFor("提交处理 (1组)").performClick()
        waitFor(hasText("重复图片分组不存在") and hasAnyAncestor(isDialog()))
        // The refused submit removes nothing more than that direct delete.
        assertEquals(setOf("new.png", "other.png"), names())
    }
}
