package cn.evnevel.aitake

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.MediaFileTagUpdateRequest
import cn.evnevel.aitake.stubs.backend.addTag
import cn.evnevel.aitake.stubs.backend.tagsOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The tags screen: the grid from the stand-in, load more, create, edit and delete. */
// A Compose dialog holding a text field never gets idle under Robolectric on windows wider than
// 320dp (robolectric/robolectric#8460), so these tests run at 320dp.
@Config(qualifiers = "w320dp-h891dp")
class TagTest : AppTest() {
    private val tagPage = "rog/media-file/tag-page"

    /**
     * Needs a stored session: if this is called before signIn, the !! fails the test.
     */
    private fun tags() = backend.tagsOf(app.sessionManager.loadSession()!!.userId)

    /** Signs in, makes the user's data, launches the app and waits until Home has loaded its tags. */
    private fun launchHome(data: () -> Unit = {}) {
        agreePrivacy()
        signIn()
        data()
        // The count is cumulative, so waiting for it to pass the value read before launch means
        // waiting for a tag-page request made by this launch.
        val before = backend.requestCount(tagPage)
        launch()
        await { backend.requestCount(tagPage) > before }
        compose.waitForIdle()
    }

    /**
     * Texts such as 确定 and 删除 also appear outside the dialog, so requiring an isDialog ancestor
     * picks the dialog's own node.
     */
    private fun inDialog(text: String) = waitFor(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun theGridShowsCountsAndLoadsMore() {
        launchHome {
            (1..12).forEach { backend.addTag(app.sessionManager.loadSession()!!.userId, "t%02d".format(it)) }
            val tagged = tags().single { it.name == "t12" }.id.toInt()
            runBlocking { ApiClient.rogApi.addTag(MediaFileTagUpdateRequest(listOf(upload("cat.png")), listOf(tagged))) }
        }
        openTab("我的")
        val before = backend.requestCount(tagPage)
        waitFor("我的标签").performScrollTo().performClick()
        waitFor("t12")
        // Only the tagged t12 holds a media file, so exactly one count node reads 1; the unmerged
        // tree exposes texts inside merged tiles.
        assertEquals(1, compose.onAllNodes(hasText("1"), useUnmergedTree = true).fetchSemanticsNodes().size)
        // The second page (t02, t01) comes when the grid's end is reached.
        compose.onNode(hasScrollAction()).performScrollToIndex(10)
        // before was read after launch. Opening the screen adds one tag-page request and reaching
        // the grid's end adds the second, so a count of n becomes n+2.
        await { backend.requestCount(tagPage) == before + 2 }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("t01"))
    }

    @Test fun createEditAndDeleteATag() {
        launchHome()
        waitFor("新建标签").performScrollTo().performClick()
        waitFor(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("旅行")
        waitFor(hasContentDescription("蓝色")).performClick()
        inDialog("确定").performClick()
        await { tags().singleOrNull()?.let { it.name == "旅行" && it.color == "#2196F3" } == true }
        // Waiting for the dialog to close keeps the next waitFor from matching the name still
        // typed in the dialog's text field.
        await { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        waitFor("旅行")

        waitFor(hasContentDescription("更多")).performClick()
        waitFor("编辑").performClick()
        waitFor(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("家人")
        inDialog("确定").performClick()
        await { tags().single().name == "家人" }
        await { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        waitFor("家人")
        compose.onNode(hasText("旅行")).assertDoesNotExist()

        waitFor(hasContentDescription("更多")).performClick()
        waitFor("删除").performClick()
        // The first 删除 was the menu item; this one is the confirmation button inside the dialog.
        inDialog("删除").performClick()
        await { tags().isEmpty() }
        await { compose.onAllNodes(hasText("家人"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun anEmptyTagNameIsRefused() {
        launchHome()
        waitFor("标签").performClick()
        waitFor("我的标签")
        // Waiting until 全部照片 is gone means the previous screen has left, so the following clicks
        // reach the tags screen.
        await { compose.onAllNodes(hasText("全部照片")).fetchSemanticsNodes().isEmpty() }
        waitFor("新建标签").performClick()
        inDialog("确定").performClick()
        waitFor("标签名称不能为空")
        assertTrue(tags().isEmpty())
        inDialog("标签名称")
    }

    @Test fun aTappedTagListsItsMediaWhereItsCoverIsSet() {
        launchHome {
            val pets = backend.addTag(app.sessionManager.loadSession()!!.userId, "宠物").id.toInt()
            upload("dog.png")
            runBlocking { ApiClient.rogApi.addTag(MediaFileTagUpdateRequest(listOf(upload("cat.png")), listOf(pets))) }
        }
        waitFor("标签").performClick()
        waitFor("我的标签")
        await { compose.onAllNodes(hasText("全部照片")).fetchSemanticsNodes().isEmpty() }
        waitFor("宠物").performClick()
        waitFor(hasContentDescription("cat.png"))
        // dog.png was uploaded without the tag, so it must not be listed.
        assertTrue(compose.onAllNodes(hasContentDescription("dog.png")).fetchSemanticsNodes().isEmpty())
        waitFor("编辑").performClick()
        compose.onAllNodes(hasContentDescription("cat.png"))[0].performClick()
        waitFor("设为封面").performScrollTo().performClick()
        await { tags().single().coverMediaIds.size == 1 }
        waitFor("已设为标签封面")
    }
}
