/*
 * Drives the Album tab end to end under Robolectric. Each test agrees to the privacy terms, signs
 * in, and seeds albums, media or tags through ApiClient. It then acts through Compose semantics
 * and checks the state the backend recorded. Helpers wait on request counts or node presence
 * rather than fixed delays, and album cards are reached through long-press menus matched outside
 * any dialog.
 */
package cn.evnevel.aitake

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.evnevel.aitake.data.api.AlbumCoverUpdateRequest
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.api.CopyMediaRequest
import cn.evnevel.aitake.data.api.CreateAlbumRequest
import cn.evnevel.aitake.data.api.CreateMediaFileTagRequest
import cn.evnevel.aitake.stubs.backend.albumsOf
import cn.evnevel.aitake.stubs.backend.mediaOf
import cn.evnevel.aitake.stubs.backend.sharesOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The Album tab against the stand-in: the grid, search, the card menu and sharing. Screen width
 * 320dp: wider, a Compose dialog holding a text field never gets idle under Robolectric
 * (robolectric/robolectric#8460).
 */
@Config(qualifiers = "w320dp-h891dp")
class AlbumTest : AppTest() {
    /**
     * Requires a saved session, so signIn must run first or the !! throws.
     */
    private fun userId(): Long = app.sessionManager.loadSession()!!.userId

    /**
     * single fails the test when no album, or more than one, carries the name.
     */
    private fun album(name: String) = backend.albumsOf(userId()).single { it.name == name }

    /**
     * Creates an album straight through the API, skipping the UI, and returns the id from the
     * response data.
     */
    private fun createAlbum(name: String): Int = runBlocking { ApiClient.rogApi.createAlbum(CreateAlbumRequest(albumName = name)).data }

    /** Launches the app and opens the Album tab once its albums are loaded. */
    private fun openAlbums() {
        launch()
        // Counting page requests before opening the tab lets the wait below detect a fresh load
        // rather than an earlier one.
        val before = backend.requestCount("rog/album-info/page")
        openTab("相册")
        await { backend.requestCount("rog/album-info/page") > before }
        compose.waitForIdle()
    }

    /** A text field by its label or text (merged into the field's node). */
    private fun field(label: String): SemanticsNodeInteraction {
        // A field's label and typed text are merged into its node, so this matcher finds the field
        // by its label when empty and by its text after typing.
        val matcher = hasSetTextAction() and hasText(label)
        await { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher)
    }

    /** Opens an album card's menu by a long press on the card, and picks an item. */
    private fun menuOf(name: String, item: String) {
        // Excluding dialog descendants keeps album names repeated inside a dialog from matching.
        // Requiring OnLongClick picks the card itself rather than a plain text node.
        val card = hasText(name) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and !hasAnyAncestor(isDialog())
        await { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(card).performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor(item).performClick()
    }

    @Test fun createRenameAndDeleteAnAlbum() {
        agreePrivacy(); signIn()
        launch()
        // Waiting for a home tag-page request confirms the home screen has loaded before its
        // create button is used.
        val before = backend.requestCount("rog/media-file/tag-page")
        await { backend.requestCount("rog/media-file/tag-page") > before }
        // Home's "新建相册" opens the Album tab with its create dialog.
        waitFor("新建相册").performScrollTo().performClick()
        field("相册名称").performTextInput("旅行")
        waitFor("创建").performClick()
        waitFor("旅行")
        // Seeing the name in the UI is not enough; the backend must also hold exactly one album.
        await { backend.albumsOf(userId()).size == 1 }

        menuOf("旅行", "管理相册")
        // Clearing before typing makes the new name replace the old one rather than append to it.
        field("相册名称").performTextClearance()
        field("相册名称").performTextInput("旅行2020")
        waitFor("保存").performClick()
        waitFor("旅行2020")
        await { backend.albumsOf(userId()).single().name == "旅行2020" }

        menuOf("旅行2020", "删除相册")
        waitFor("删除").performClick()
        waitFor("暂无相册")
        assertTrue(backend.albumsOf(userId()).isEmpty())
    }

    @Test fun anEmptyAlbumNameIsRefused() {
        agreePrivacy(); signIn()
        openAlbums()
        waitFor(hasContentDescription("新建相册")).performClick()
        waitFor("创建").performClick()
        waitFor("相册名称不能为空")
        assertTrue(backend.albumsOf(userId()).isEmpty())
    }

    @Test fun anAlbumRenamedToAnEmptyNameShowsTheServersMessageAndKeepsItsName() {
        agreePrivacy(); signIn()
        createAlbum("旅行")
        openAlbums()
        menuOf("旅行", "管理相册")
        field("相册名称").performTextClearance()
        waitFor("保存").performClick()
        waitFor("相册名称不能为空")
        assertEquals("旅行", album("旅行").name)
    }

    @Test fun searchFiltersTheGrid() {
        agreePrivacy(); signIn()
        createAlbum("旅行"); createAlbum("家人")
        openAlbums()
        waitFor("家人")
        field("搜索相册").performTextInput("旅")
        // After typing, the field is matched by its text "旅", and the IME action submits the
        // search.
        field("旅").performImeAction()
        // The search passes only when "家人" disappears from the grid while "旅行" stays.
        await { compose.onAllNodes(hasText("家人")).fetchSemanticsNodes().isEmpty() }
        waitFor("旅行")
    }

    @Test fun copyMediaIntoAnotherAlbum() {
        agreePrivacy(); signIn()
        val from = createAlbum("源相册"); createAlbum("目标相册")
        val photo = upload("p.png")
        // Puts the uploaded photo into the source album first. The UI copy then adds the target
        // album, so the photo ends up in both.
        runBlocking { ApiClient.rogApi.copyMediaFiles(CopyMediaRequest(0, listOf(photo), from)) }
        openAlbums()
        menuOf("源相册", "复制到")
        waitFor(hasText("目标相册") and hasAnyAncestor(isDialog())).performClick()
        waitFor("复制成功")
        assertEquals(setOf(from.toLong(), album("目标相册").id), backend.mediaOf(userId()).single().albumIds.toSet())
    }

    @Test fun albumTagsAndCoverFromTheCardMenu() {
        agreePrivacy(); signIn()
        val id = createAlbum("宠物相册")
        val photo = upload("cat.png")
        runBlocking {
            ApiClient.rogApi.copyMediaFiles(CopyMediaRequest(0, listOf(photo), id))
            // The photo becomes the album's cover and a tag "猫" exists before the UI opens, so the
            // menu can offer cover removal and a tag choice.
            ApiClient.rogApi.updateAlbumCover(AlbumCoverUpdateRequest(id, listOf(photo)))
            ApiClient.rogApi.createMediaFileTag(CreateMediaFileTagRequest(name = "猫"))
        }
        openAlbums()
        menuOf("宠物相册", "移除封面")
        await { album("宠物相册").coverMediaIds.isEmpty() }

        menuOf("宠物相册", "管理相册")
        waitFor("设置标签").performClick()
        waitFor(hasText("猫") and hasAnyAncestor(isDialog())).performClick()
        waitFor("确认").performClick()
        waitFor("标签：猫")
        // Setting the album's tag through the UI tags its single photo.
        assertEquals(1, backend.mediaOf(userId()).single().tagIds.size)
    }

    @Test fun aShareLinkIsCreatedCopiedAndListed() {
        agreePrivacy(); signIn()
        createAlbum("春游")
        openAlbums()
        menuOf("春游", "分享相册")
        waitFor("创建分享链接").performClick()
        waitFor("创建").performClick()
        waitFor("分享创建成功")
        val share = backend.sharesOf(userId()).single()
        assertEquals(album("春游").id, share.albumId)
        // The share's url is what 复制链接 must place on the clipboard.
        waitFor("复制链接").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(share.url, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // WeChat is not installed here: its helper returns without sending.
        waitFor("微信分享").performClick()
        waitFor("完成").performClick()

        menuOf("春游", "分享详情")
        waitFor("共享设置").performClick()
        // The share details sheet lists the same url under 共享设置.
        waitFor(share.url)

        // Sharing into a group opens its sheet (the group list is the group area's).
        menuOf("春游", "分享相册")
        waitFor("分享到群组").performClick()
        waitFor("分享相册到组")
    }
}
