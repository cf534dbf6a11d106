/*
 * Drives the Group tab end to end against the in-process backend: each test seeds users, groups,
 * albums and media through backend helpers, launches the app or opens an invite link, acts on
 * Compose nodes found by label or content description, then checks both the screen and the
 * backend's objects. Users are keyed by phone number, and a phone can own or join a group before
 * that person ever signs in. The invite tests clear the session between launches so that the link
 * is opened signed out.
 */
package cn.evnevel.aitake

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import cn.evnevel.aitake.stubs.backend.addAlbum
import cn.evnevel.aitake.stubs.backend.addGroup
import cn.evnevel.aitake.stubs.backend.addGroupMember
import cn.evnevel.aitake.stubs.backend.addMedia
import cn.evnevel.aitake.stubs.backend.addTag
import cn.evnevel.aitake.stubs.backend.albumsOf
import cn.evnevel.aitake.stubs.backend.groups
import cn.evnevel.aitake.stubs.backend.groupsOf
import cn.evnevel.aitake.stubs.backend.mediaOf
import cn.evnevel.aitake.stubs.backend.smsCodeFor
import cn.evnevel.aitake.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The Group tab: groups, members and roles, albums in a group, invite links and joining by one.
 * 320dp wide: under Robolectric a text field in a dialog never gets idle on wider screens
 * (robolectric/robolectric#8460).
 */
@Config(qualifiers = "w320dp-h891dp")
class GroupTest : AppTest() {
    /**
     * userByMobile returns the existing user for that phone or creates one, so this also registers
     * a phone from newPhone with the backend on first use.
     */
    private fun userId(phone: String): Long = backend.userByMobile(phone).id
    /**
     * Matches an editable node that also carries the label text, which keeps a field apart from a
     * plain text node with the same words.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun button(label: String) = compose.onNode(hasText(label) and hasClickAction())
    private fun icon(label: String) = compose.onNode(hasContentDescription(label))
    /**
     * Waits for the alert message, then dismisses the alert with its acknowledge button so that
     * the next step sees the screen underneath.
     */
    private fun okAlert(message: String) { waitFor(message); button("知道了").performClick() }

    /** Launches the app on the Group tab and waits until its groups are loaded. */
    private fun openGroups() = launch().also {
        // The count is read after launch but before the tab opens, so the await below only passes
        // once the tab itself has asked for its groups.
        val before = backend.requestCount("rog/group/my-groups")
        openTab("群组")
        await { backend.requestCount("rog/group/my-groups") > before }
        // The request count rises when the call reaches the backend, before the answer is drawn,
        // so the test also waits for Compose to settle.
        compose.waitForIdle()
    }

    @Test fun theListShowsMembersAndAlbumsLoadsMoreAndRefreshes() {
        agreePrivacy()
        val me = signIn()
        val group = backend.addGroup(userId(me), "大家庭")
        // Each album is created by the user and shared into the group by adding the group id to
        // sharedGroupIds. The names run from 相册1 to 相册7.
        repeat(7) { i -> backend.addAlbum(userId(me), "相册${i + 1}").sharedGroupIds += group.id }
        openGroups()
        waitFor("成员（1）：用户${me.takeLast(4)}")
        // 相册7 appears on the first page and 相册1 does not, so that page stops before the last
        // album. Only 加载更多 ("load more") brings in 相册1.
        waitFor("相册7")
        compose.onNode(hasText("相册1")).assertDoesNotExist()
        waitFor("加载更多").performScrollTo().performClick()
        waitFor("相册1")

        // This group is added on the backend only, so it can reach the screen only by a reload.
        // Swiping down on the scrollable list triggers that pull-to-refresh.
        backend.addGroup(userId(me), "新群")
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitFor("新群")
    }

    @Test fun aGroupIsCreatedRenamedAndDeleted() {
        agreePrivacy()
        val me = signIn()
        openGroups()
        waitFor("暂无群组")
        button("创建群组").performClick()
        field("群组名称").performTextInput("家庭")
        field("群组描述").performTextInput("周末照片")
        button("创建").performClick()
        // The member line lists each member as 用户 followed by the phone's last four digits, the
        // backend's default nickname.
        waitFor("成员（1）：用户${me.takeLast(4)}")
        assertEquals("家庭", backend.groupsOf(userId(me)).single().name)

        icon("更多").performClick()
        waitFor("编辑群组").performClick()
        // The field is cleared before typing, because performTextInput inserts into the existing
        // text and would give 家庭家人.
        field("群组名称").performTextClearance()
        field("群组名称").performTextInput("家人")
        button("保存").performClick()
        await { backend.groupsOf(userId(me)).single().name == "家人" }
        // Excluding editable nodes makes this match the name shown on the card, not the text still
        // in the edit field, so it passes only once the dialog has closed.
        waitFor(hasText("家人") and !hasSetTextAction())

        icon("删除群组").performClick()
        waitFor("确定删除群组“家人”吗？删除后不可恢复。")
        button("删除").performClick()
        waitFor("暂无群组")
        assertTrue(backend.groupsOf(userId(me)).isEmpty())
    }

    @Test fun aSecondUserJoinsByTheInviteLinkAfterSigningInAndBothSeeEachOther() {
        agreePrivacy()
        val owner = signIn()
        backend.addGroup(userId(owner), "同学会")
        val first = openGroups()
        waitFor("同学会")
        icon("邀请成员").performClick()
        waitFor("share-host.example", substring = true)
        button("复制链接").performClick()
        // The link is read back from the system clipboard, which proves that 复制链接 ("copy link")
        // put the full URL there. The code is whatever follows "code=".
        val link = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        val code = link.substringAfter("code=")
        button("微信分享").performClick() // WeChat is not installed: nothing opens
        button("关闭").performClick()
        first.close()

        // The second user opens the link signed out, signs in from the invite and joins.
        app.sessionManager.clearSession()
        val joiner = newPhone()
        val second = launch(link)
        waitFor("同学会")
        // The group name and the owner's nickname appear before sign-in, so the invite preview
        // does not need a signed-in user.
        waitFor("用户" + owner.takeLast(4))
        button("登录").performClick()
        field("手机号").performTextInput(joiner)
        waitFor("获取验证码").performClick()
        // The 60s countdown shows that the code request has completed. Before that, smsCodeFor can
        // still return null and the !! would fail.
        waitFor("60s")
        field("验证码").performTextInput(backend.smsCodeFor(joiner)!!)
        button("登录").performClick()
        // Joining happens by itself after sign-in. The test never taps a join button.
        waitFor("加入群组成功")
        button("同步").performClick()
        openTab("群组")
        waitFor("成员（2）：用户${owner.takeLast(4)}、用户${joiner.takeLast(4)}")
        // The pending invite is marked completed under its code, so it will not be joined again on
        // a later start.
        assertTrue(app.pendingInviteManager.isCompleted(code))
        // The joiner is only a member, so the owner-only delete icon must be absent.
        compose.onNode(hasContentDescription("删除群组")).assertDoesNotExist()

        second.close()
        // The owner signs back in on a fresh launch to check that the membership is also seen from
        // their side.
        signIn(owner)
        openGroups()
        waitFor("成员（2）：用户${owner.takeLast(4)}、用户${joiner.takeLast(4)}")
    }

    @Test fun theOwnerChangesARoleRemovesAMemberAndSetsTheirOwnName() {
        agreePrivacy()
        val owner = signIn()
        val other = newPhone()
        val group = backend.addGroup(userId(owner), "摄影社")
        val member = backend.addGroupMember(group, userId(other))
        openGroups()
        waitFor("摄影社")
        icon("成员管理").performClick()
        waitFor("用户" + other.takeLast(4))
        // Tapping the member's current role (成员, "member") opens the choice of roles. 管理员
        // ("admin") is then picked from it.
        button("成员").performClick()
        waitFor("管理员").performClick()
        okAlert("已更新")
        // member is the backend's live object, so the role change made through the API is visible
        // on it directly.
        assertEquals("ADMIN", member.role)
        waitFor("管理员")

        icon("移除成员").performClick()
        waitFor("确定将“用户${other.takeLast(4)}”移出群组吗？")
        button("移除").performClick()
        okAlert("已移除")
        // Only the owner remains after the removal.
        assertEquals(1, group.members.size)
        button("完成").performClick()

        icon("我的群昵称").performClick()
        field("群昵称").performTextClearance()
        field("群昵称").performTextInput("老王")
        button("保存").performClick()
        okAlert("已更新昵称")
        // The member line now shows the owner's group nickname in place of the default 用户 name.
        waitFor("成员（1）：老王")
    }

    @Test fun aMemberLeavesTheGroup() {
        agreePrivacy()
        val me = signIn()
        // The group belongs to a freshly registered user, so the signed-in user is only a member
        // and gets 退出群组 ("leave group") rather than delete.
        backend.addGroupMember(backend.addGroup(userId(newPhone()), "读书会"), userId(me))
        openGroups()
        waitFor("读书会")
        icon("退出群组").performClick()
        waitFor("确定退出群组“读书会”吗？")
        button("退出").performClick()
        waitFor("暂无群组")
        assertTrue(backend.groupsOf(userId(me)).isEmpty())
    }

    @Test fun sharedAlbumsAreCopiedIntoMyAlbumsAndOneIsRemovedFromTheGroup() {
        agreePrivacy()
        val me = signIn()
        val other = userId(newPhone())
        val group = backend.addGroup(userId(me), "旅行团")
        backend.addGroupMember(group, other)
        val album = backend.addAlbum(other, "海边")
        // The album holds exactly one PNG owned by the other member. The assertion below therefore
        // expects a single copied item.
        backend.addMedia(other, "sea.png", "image/png", png(0x3366cc)).albumIds += album.id
        album.sharedGroupIds += group.id
        val tag = backend.addTag(userId(me), "旅行")
        openGroups()
        waitFor("海边")
        // A long click opens the album's action menu, which holds the copy and remove actions.
        compose.onNode(hasText("海边")).performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("复制到我的相册").performClick()
        waitFor("旅行").performClick()
        button("确认").performClick()
        okAlert("复制完成")
        val copy = backend.albumsOf(userId(me)).single { it.name == "海边" }
        // The list holds one set: the copied album has exactly one media item, tagged only with
        // the tag picked in the dialog.
        assertEquals(listOf(setOf(tag.id)), backend.mediaOf(userId(me)).filter { copy.id in it.albumIds }.map { it.tagIds })

        icon("更多").performClick()
        waitFor("复制全部相册到我的相册").performClick()
        okAlert("复制完成")
        // 复制全部相册 ("copy all albums") copies the same shared album again, so a second album named
        // 海边 now exists.
        assertEquals(2, backend.albumsOf(userId(me)).count { it.name == "海边" })

        compose.onNode(hasText("海边")).performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("从群组移除").performClick()
        waitFor("暂无共享相册")
        // Removing the album from the group leaves the album itself in place but clears its
        // sharedGroupIds.
        assertTrue(album.sharedGroupIds.isEmpty())
    }

    @Test fun aFailedJoinAfterSigningInIsNotRepeated() {
        agreePrivacy()
        val owner = signIn()
        val group = backend.addGroup(userId(owner), "同学会")
        // The link is fetched straight from the API while the owner is still signed in, before the
        // session is cleared below.
        val link = runBlocking { ApiClient.groupApi.getInviteLink(group.id.toInt()) }.data.inviteLink!!
        app.sessionManager.clearSession()
        launch(link)
        waitFor("同学会")
        // The group is gone before the joiner signs in, so the automatic join fails.
        synchronized(backend) { backend.groups.remove(group) }
        val joins = backend.requestCount("rog/group/join-by-link")
        answerApiCallsOnOkHttpThreads()
        button("登录").performClick()
        val joiner = newPhone()
        field("手机号").performTextInput(joiner)
        waitFor("获取验证码").performClick()
        waitFor("60s")
        field("验证码").performTextInput(backend.smsCodeFor(joiner)!!)
        button("登录").performClick()
        await { backend.requestCount("rog/group/join-by-link") > joins }
        // The backend turns an unexpected failure into code 500 with a message that starts with
        // 服务器错误 ("server error"), which the screen shows.
        waitFor("服务器错误", substring = true)
        // The screen goes on for a while: no second join starts by itself.
        runFor(500)
        // Exactly one join request was made after waiting, so the failure did not start another
        // automatic attempt.
        assertEquals(joins + 1, backend.requestCount("rog/group/join-by-link"))
    }

    @Test fun anUnknownInviteCodeShowsItsErrorAndRetries() {
        agreePrivacy()
        signIn()
        // NOPE1 belongs to no group, so the link data request fails and the error screen shows.
        launch("https://share-host.example/share?target=group_invite&code=NOPE1")
        waitFor("邀请链接无效或已过期")
        val before = backend.requestCount("rog/group/get-link-data")
        button("重试").performClick()
        // 重试 ("retry") must reach the backend again, not just show the cached error.
        await { backend.requestCount("rog/group/get-link-data") > before }
        waitFor("邀请链接无效或已过期")
        // A failed lookup does not mark the code completed, so the invite can still be tried
        // later.
        assertFalse(app.pendingInviteManager.isCompleted("NOPE1"))
    }
}
