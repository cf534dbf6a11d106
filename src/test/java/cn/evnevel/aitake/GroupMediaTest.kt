/*
 * Checks the group media screens opened from the 群组 tab. A member sees media others added, adds
 * media from the cloud or from the phone, removes media under the member and admin rule, copies
 * media into their own photos with a tag, filters to their own uploads, and sees correct paging
 * when loads overlap. groupAlbum signs in and creates an owner's group with the signed-in user as
 * a member, plus an album 海边 shared to it and filled with the owner's media. openGroups and
 * openMedia wait on backend request counts, so each step starts after the screen's load has
 * reached the server.
 */
package cn.evnevel.aitake

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import cn.evnevel.aitake.stubs.backend.StubAlbum
import cn.evnevel.aitake.stubs.backend.StubGroup
import cn.evnevel.aitake.stubs.backend.addAlbum
import cn.evnevel.aitake.stubs.backend.addGroup
import cn.evnevel.aitake.stubs.backend.addGroupMember
import cn.evnevel.aitake.stubs.backend.addMedia
import cn.evnevel.aitake.stubs.backend.addTag
import cn.evnevel.aitake.stubs.backend.mediaById
import cn.evnevel.aitake.stubs.backend.mediaOf
import cn.evnevel.aitake.ui.group.GroupMediaViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The media of a group and of a group's album, opened from the Group tab: list, add, remove, copy to mine. */
class GroupMediaTest : AppTest() {
    /**
     * The signed-in user's id, so it is valid only after signIn.
     */
    private val me: Long get() = app.sessionManager.loadSession()!!.userId
    /**
     * Lazy, so the owner is set up on first use, from a new phone number.
     */
    private val owner by lazy { backend.userByMobile(newPhone()).id }
    /**
     * Media tiles are matched by content description, which these tests expect to be the file
     * name.
     */
    private fun shows(name: String) = compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty()

    /** The owner's group with me as a member, and the owner's album 海边 in it holding the owner's media. */
    private fun groupAlbum(vararg ownersMedia: String): Pair<StubGroup, StubAlbum> {
        agreePrivacy()
        signIn()
        val group = backend.addGroup(owner, "旅行团")
        backend.addGroupMember(group, me)
        val album = backend.addAlbum(owner, "海边").also { it.sharedGroupIds += group.id }
        // Each image's colour comes from its name's hash, so differently named files get their own
        // bytes.
        ownersMedia.forEach { backend.addMedia(owner, it, "image/png", png(it.hashCode())).albumIds += album.id }
        return group to album
    }

    private fun openGroups() = launch().also {
        // The count is read before the tab opens, so the wait is for the tab's own group list
        // request.
        val before = backend.requestCount("rog/group/my-groups")
        openTab("群组")
        await { backend.requestCount("rog/group/my-groups") > before }
    }

    /** Taps a text on the Group tab and waits until the group media screen has loaded its first page. */
    private fun openMedia(text: String) {
        val before = backend.requestCount("rog/album-group/album-media-page-by-date")
        waitFor(text).performClick()
        await { backend.requestCount("rog/album-group/album-media-page-by-date") > before }
        // After the request is seen, waitForIdle lets the screen draw the page it got.
        compose.waitForIdle()
    }

    private fun longPress(name: String) {
        waitFor(hasContentDescription(name))
        // The long press is sent as a semantics action on the first matching tile.
        compose.onAllNodes(hasContentDescription(name))[0].performSemanticsAction(SemanticsActions.OnLongClick)
    }

    @Test fun aMemberSeesWhatAnotherMemberAddedInTheGroupAndItsAlbum() {
        groupAlbum("sea.png", "shell.png")
        openGroups()
        openMedia("旅行团")
        waitFor(hasContentDescription("sea.png"))
        // Goes back to the Group tab so that the album can be opened next.
        compose.onNode(hasContentDescription("返回")).performClick()
        openMedia("海边")
        waitFor(hasContentDescription("sea.png")).performClick()
        // The preview opens at the tapped item: the newest (shell.png) comes first.
        waitFor("2 / 2")
        compose.onNode(hasContentDescription("关闭")).performClick()
        // The owner's media show their details to a member too.
        longPress("shell.png")
        waitFor("详情").performClick()
        waitFor("详情信息")
        waitFor("shell.png")
    }

    @Test fun mediaChosenFromMyCloudJoinTheGroupAlbum() {
        val (_, album) = groupAlbum()
        upload("mine.png")
        openGroups()
        openMedia("海边")
        waitFor("暂无素材")
        compose.onNode(hasContentDescription("添加素材")).performClick()
        waitFor("从云端选择").performClick()
        waitFor(hasContentDescription("mine.png")).performClick()
        waitFor("已选 1 张")
        waitFor("确定").performClick()
        // The chosen media must end up in exactly this album, and the chooser must close with the
        // new tile on screen.
        await { backend.mediaOf(me).single().albumIds == setOf(album.id) }
        await { compose.onAllNodes(hasText("从云端选择")).fetchSemanticsNodes().isEmpty() && shows("mine.png") }
    }

    @Test fun aPhotoPickedOnThePhoneJoinsTheGroup() {
        val (group, _) = groupAlbum()
        // More albums than the chooser shows at once: the oldest comes last.
        val oldest = backend.addAlbum(me, "最早")
        // Twelve newer albums push 最早 beyond what the chooser shows at first, so it has to be
        // scrolled into view.
        repeat(12) { backend.addAlbum(me, "相册$it") }
        val scenario = openGroups()
        openMedia("旅行团")
        waitFor("暂无素材")
        compose.onNode(hasContentDescription("添加素材")).performClick()
        // The picked file is written to the app cache and returned below as a file URI in
        // clipData.
        val file = File(app.cacheDir, "picked.png").apply { writeBytes(png(0x336699)) }
        // Polls until tapping add has started an activity for result.
        await { var started: Intent? = null; scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent }; started != null }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult.intent
            // Answers that request with RESULT_OK and the file in clipData, as a picker would.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, Uri.fromFile(file)) })
        }
        waitFor("选择相册").performClick()
        waitFor("最早").performScrollTo().assertIsDisplayed().performClick()
        waitFor("确定").performClick()
        waitFor("相册：最早")
        waitFor("上传").performClick()
        await { backend.mediaOf(me).size == 1 && backend.mediaOf(me).single().id in group.mediaIds }
        // The upload lands only in the chosen album 最早.
        assertEquals(setOf(oldest.id), backend.mediaOf(me).single().albumIds)
        waitFor(hasContentDescription(backend.mediaOf(me).single().fileName))
    }

    @Test fun aMemberRemovesOnlyTheirOwnMediaAndAnAdminAny() {
        val (group, album) = groupAlbum("sea.png")
        backend.mediaById(upload("mine.png").toLong())!!.albumIds += album.id
        openGroups()
        openMedia("海边")
        longPress("sea.png")
        waitFor("从相簿移除").performClick()
        // As a plain member, removing the owner's media is refused with this message.
        waitFor("只能移除自己上传的素材")
        waitFor("知道了").performClick()
        longPress("mine.png")
        waitFor("从相簿移除").performClick()
        waitFor(hasText("移除") and hasAnyAncestor(isDialog())).performClick()
        // My own media leaves the album, and its tile disappears.
        await { backend.mediaOf(me).single().albumIds.isEmpty() && !shows("mine.png") }

        // Made an admin, I may remove the owner's media too.
        group.members.single { it.userId == me }.role = "ADMIN"
        compose.onNode(hasContentDescription("返回")).performClick()
        val before = backend.requestCount("rog/group/my-groups")
        // Swiping down on the scrollable list must trigger the reload, as the wait on my-groups
        // then confirms.
        waitFor(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        await { backend.requestCount("rog/group/my-groups") > before }
        openMedia("海边")
        longPress("sea.png")
        waitFor("从相簿移除").performClick()
        waitFor("将此素材从群相册中移除？")
        waitFor(hasText("移除") and hasAnyAncestor(isDialog())).performClick()
        // As an admin the removal now goes through, and the owner's media leaves the album.
        await { backend.mediaOf(owner).single().albumIds.isEmpty() }
        waitFor("暂无素材")
    }

    @Test fun selectedMediaAreCopiedIntoMyPhotosWithATag() {
        groupAlbum("sea.png", "sand.png")
        val tag = backend.addTag(me, "假期")
        openGroups()
        openMedia("海边")
        waitFor("选择").performClick()
        waitFor(hasContentDescription("sea.png")).performClick()
        waitFor("已选择 1 项")
        waitFor("复制到我的照片").performClick()
        waitFor(hasText("假期") and hasAnyAncestor(isDialog())).performClick()
        waitFor("确认").performClick()
        waitFor("复制完成")
        val copy = backend.mediaOf(me).single()
        // The copy keeps the file name and carries exactly the chosen tag.
        assertEquals("sea.png" to setOf(tag.id), copy.fileName to copy.tagIds)
        // The owner's originals stay in their album, so copying did not move them.
        assertTrue(backend.mediaOf(owner).all { it.albumIds.isNotEmpty() })
    }

    @Test fun theOnlyMineFilterKeepsWhatIAdded() {
        val (_, album) = groupAlbum("sea.png")
        backend.mediaById(upload("mine.png").toLong())!!.albumIds += album.id
        openGroups()
        openMedia("海边")
        waitFor(hasContentDescription("sea.png"))
        compose.onNode(hasContentDescription("筛选")).performClick()
        waitFor("只看我上传的").performClick()
        waitFor("确定").performScrollTo().performClick()
        await { shows("mine.png") && !shows("sea.png") }
    }

    @Test fun aSecondLoadMoreWhileOneIsInFlightAppendsThePageOnce() {
        val (group, _) = groupAlbum()
        // Twenty-five media, which come as a first page of 20 and a second page of 5.
        repeat(25) { group.mediaIds += backend.addMedia(owner, "m$it.png", "image/png", png(it)).id }
        // With real OkHttp threads, a load-more can still be in flight when the next call starts.
        answerApiCallsOnOkHttpThreads()
        // The view model is used directly, without its screen, so the test controls the order of
        // calls.
        val model = GroupMediaViewModel().apply { groupId = group.id.toInt() }
        model.loadMedia(true)
        await { model.mediaList.value.size == 20 }
        // A refresh cancels the load-more in flight, whose page would be appended to the new list.
        model.loadMedia(false)
        model.loadMedia(true)
        await { !model.loading.value }
        // Gives any late page time to land before checking that the list still holds only the
        // first 20.
        runFor(200)
        assertEquals(20, model.mediaList.value.size)
        model.loadMedia(false)
        // Two load-mores back to back: the second starts while the first is still in flight.
        model.loadMedia(false)
        await { model.mediaList.value.size >= 25 }
        runFor(200)
        // 25 rather than 30, so the second page of five was appended only once.
        assertEquals(25, model.mediaList.value.size)
    }

    @Test fun anEmptyGroupAlbumSaysSo() {
        groupAlbum()
        openGroups()
        openMedia("海边")
        // An album with no media shows the empty text.
        waitFor("暂无素材")
    }
}
