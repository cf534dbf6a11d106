/*
 * Checks the feedback screen reached from the 我的 tab: a complaint is submitted and then appears in
 * the user's list, and blank content is refused without any request. openFeedback waits for the
 * screen's my-page request, so each test starts after the list load has reached the server.
 */
package cn.evnevel.aitake

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.evnevel.aitake.stubs.backend.feedbackOf
import org.junit.Assert.assertEquals
import org.junit.Test

/** Feedback and complaints, reached from Profile. */
class FeedbackTest : AppTest() {
    private fun openFeedback() {
        agreePrivacy()
        signIn()
        launch()
        openTab("我的")
        // The count is read before the tap, so the wait below is for this screen's own load.
        val before = backend.requestCount("rog/feedback/my-page")
        waitFor("反馈与投诉").performScrollTo().performClick()
        await { backend.requestCount("rog/feedback/my-page") > before }
        waitFor("新建反馈/投诉")
    }

    @Test fun submittedFeedbackAppearsInMyList() {
        openFeedback()
        waitFor("投诉").performClick()
        // The first text field takes the content and the second the contact.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("上传总是很慢")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("13800000000")
        waitFor("提交").performClick()
        waitFor("提交成功")
        val sent = backend.feedbackOf(app.sessionManager.loadSession()!!.userId).single()
        // Choosing 投诉 beforehand is what makes the type COMPLAINT.
        assertEquals(listOf("COMPLAINT", "上传总是很慢", "13800000000"), listOf(sent.type, sent.content, sent.contact))
        waitFor("我的记录").performClick()
        waitFor("上传总是很慢")
        waitFor("投诉")
    }

    @Test fun emptyContentIsRefused() {
        openFeedback()
        val before = backend.requestCount("rog/feedback/submit")
        // Whitespace alone counts as empty content.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("   ")
        waitFor("提交").performClick()
        waitFor("请填写内容")
        // The submit count is unchanged, so the refusal happens in the app before any request.
        assertEquals(before, backend.requestCount("rog/feedback/submit"))
    }
}
