/*
 * Walks a first-time user through the app from launch: consent, SMS sign-in with the code read
 * back from the backend, two uploads and the Profile tab. At each stage it dumps the screen's
 * visible text to standard output. show and print turn the Compose semantics tree into indented
 * lines, with editable text in brackets and content descriptions in parentheses.
 */
package cn.evnevel.aitake

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.evnevel.aitake.stubs.backend.smsCodeFor
import org.junit.Test

/**
 * The start command (README): the app from its launcher against the backend stand-in, as a
 * first-time user goes through it, printing what each screen shows. Not part of the test suite.
 */
class StartApp : AppTest() {
    /**
     * Waits for idle first so the dump reflects a settled screen. Every root is printed, which
     * includes dialogs in their own windows.
     */
    private fun show(title: String) {
        compose.waitForIdle()
        println("\n==== $title ====")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, 0) }
    }

    /**
     * Children go one level deeper only under a node that printed something, so wrappers without
     * text add no indentation: a Row holding Text("登录") prints it at the Row's own depth.
     */
    private fun print(node: SemanticsNode, depth: Int) {
        val words = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        if (words.isNotEmpty()) println("  ".repeat(depth) + words.joinToString(" "))
        node.children.forEach { print(it, if (words.isEmpty()) depth else depth + 1) }
    }

    @Test fun start() {
        launch()
        waitFor("同意")
        show("first launch")
        waitFor("同意").performClick()
        waitFor("手机号登录")
        show("sign-in")
        val phone = "13800138000"
        compose.onNode(hasSetTextAction() and hasText("手机号")).performTextInput(phone)
        waitFor("获取验证码").performClick()
        await { backend.smsCodeFor(phone) != null }
        compose.onNode(hasSetTextAction() and hasText("验证码")).performTextInput(backend.smsCodeFor(phone)!!)
        compose.onAllNodes(hasText("登录"))[0].performClick()
        waitFor("最近添加")
        show("signed in as $phone: Home")
        // Dated three years back, so this image is set apart in time from sea.png.
        upload("sunrise.png", png(0xFF8800), takenAt = java.util.Calendar.getInstance().apply { add(java.util.Calendar.YEAR, -3) }.timeInMillis)
        upload("sea.png", png(0x0066CC))
        compose.onAllNodes(hasText("首页")).onFirst().performClick()
        openTab("我的")
        openTab("首页")
        waitFor(hasContentDescription("sea.png"))
        show("Home after two uploads")
        openTab("我的")
        // 用户 followed by the phone's last four digits, 8000.
        waitFor("用户8000")
        show("Profile")
    }
}
