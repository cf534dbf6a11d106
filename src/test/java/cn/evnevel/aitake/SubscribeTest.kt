/*
 * Checks the subscription screen against the backend's billing side: plans and limits, the
 * agreement page, web payment through a cashier page in a WebView, app payments through their
 * SDKs, and a refused submit. openSubscribe reaches the screen and waits for its channel list, and
 * buy picks a method in the purchase dialog. payYearPlanOnTheWeb checks the created order and the
 * cashier URL, then lets a test act on the order before returning. Finally it feeds the return
 * address to the WebView's client, which leads to the result screen that reports the order's
 * state.
 */
package cn.evnevel.aitake

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import cn.evnevel.aitake.stubs.backend.markOrderPaid
import cn.evnevel.aitake.stubs.backend.ordersOf
import cn.evnevel.aitake.stubs.backend.payChannels
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

/** The subscription screen from Profile's VIP card, paying, and the result, against the billing stand-in. */
class SubscribeTest : AppTest() {
    /**
     * Captured when the test instance is built, before any test changes it, so restoreChannels can
     * put the shared backend's list back after each test.
     */
    private val channels = backend.payChannels

    @After fun restoreChannels() { backend.payChannels = channels }

    private fun userId(): Long = app.sessionManager.loadSession()!!.userId

    /** Signs in, opens Profile's VIP button and waits until the screen's three requests are served. */
    private fun openSubscribe(): ActivityScenario<MainActivity> {
        agreePrivacy()
        signIn()
        val scenario = launch()
        openTab("我的")
        val before = backend.requestCount("pay/channel/get-enable-code-list")
        waitFor("开通").performClick()
        await { backend.requestCount("pay/channel/get-enable-code-list") > before }
        // The loading overlay goes once the channels' answer is taken in.
        await { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        return scenario
    }

    /**
     * Opens the purchase dialog, picks the method by its label and confirms. Both matches are
     * limited to the dialog, so the same text elsewhere is ignored.
     */
    private fun buy(method: String) {
        waitFor("立即开通").performScrollTo().performClick()
        waitFor(hasText(method) and hasAnyAncestor(isDialog())).performClick()
        waitFor(hasText("确认") and hasAnyAncestor(isDialog())).performClick()
    }

    /** Pays the year plan on the web; [beforeReturn] runs while the pay page is open, then the page goes to its return address. */
    private fun payYearPlanOnTheWeb(beforeReturn: (orderId: Long) -> Unit) {
        val scenario = openSubscribe()
        waitFor("年度会员").performClick()
        buy("支付宝支付")
        await { loadedUrl(scenario) != null }
        val order = backend.ordersOf(userId()).single()
        assertEquals("年度会员" to "alipay_wap", order.plan.name to order.channelCode)
        // The return address carries the order id, so order 7 ends in order_id=7. It is sent
        // URL-encoded as redirect_url.
        val returnUrl = "aitakeapp://sub/back?order_id=${order.id}"
        assertEquals("${backend.baseUrl}pay/cashier/${order.id}?redirect_url=" + URLEncoder.encode(returnUrl, "UTF-8"), loadedUrl(scenario))
        beforeReturn(order.id)
        scenario.onActivity { activity ->
            val webView = findWebView(activity.window.decorView)!!
            // A main-frame redirect to the return address. shouldOverrideUrlLoading returning true
            // means the app takes this navigation instead of the WebView.
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(returnUrl)
                override fun isForMainFrame() = true
                override fun isRedirect() = true
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
        }
    }

    /**
     * Depth-first: returns the view itself if it is a WebView, otherwise the first match among a
     * group's children, otherwise null.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    @Test fun thePlansLimitsAndAgreementShow() {
        val scenario = openSubscribe()
        waitFor("月度会员")
        waitFor("¥18")
        waitFor("年度会员")
        waitFor("¥168")
        waitFor("存储空间")
        waitFor("10GB")
        waitFor("1024GB")
        waitFor("《会员服务协议》").performScrollTo().performClick()
        await { loadedUrl(scenario) != null }
        assertEquals("https://vendor.example/static/html/vip_agreement.html", loadedUrl(scenario))
        compose.onNode(hasContentDescription("返回")).performClick()
        waitFor("立即开通")
    }

    @Test fun aWebOrderEndsOnTheResultScreenUnpaid() {
        payYearPlanOnTheWeb { }
        // Nothing marked the order paid, so the result is 订单未支付 and Profile stays 普通用户 with 开通.
        waitFor("订单未支付")
        waitFor("返回我的").performClick()
        waitFor("普通用户")
        waitFor("开通")
    }

    @Test fun anOrderTheTestMarksPaidShowsPaidAndTheProfileTurnsVip() {
        // The order is marked paid while the cashier page is open, before the return address is
        // followed.
        payYearPlanOnTheWeb { backend.markOrderPaid(it) }
        waitFor("支付成功")
        waitFor("返回我的").performClick()
        waitFor("VIP会员")
        waitFor("续费")
    }

    @Test fun appPaymentsReportWhatTheirSdkAnswers() {
        backend.payChannels = listOf("wx_app", "alipay_app")
        openSubscribe()
        buy("微信支付")
        // WeChat isn't installed here, so its path ends in this message with no payment.
        waitFor("未安装微信，请安装后重试")
        buy("支付宝支付")
        // Alipay's SDK answers for itself (with no Alipay server here, never 9000): its memo shows after WeChat's message.
        val snackbarText = hasText("", substring = true) and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion))
        // Excluding WeChat's message makes the wait hold until Alipay's own memo replaces it.
        val memo = waitFor(snackbarText and !hasText("未安装微信，请安装后重试")).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertFalse(memo, memo in setOf("支付完成", "网络异常，请稍后重试"))
        // One order per attempt, and both are left with status -2.
        assertEquals(listOf(-2, -2), backend.ordersOf(userId()).map { it.status })
    }

    @Test fun aFailedSubmitShowsItsMessage() {
        openSubscribe()
        // Changed after the screen loaded, so Alipay is still offered, but the server refuses it
        // and no order is created.
        backend.payChannels = listOf("wx_app")
        buy("支付宝支付")
        waitFor("支付渠道未开启")
        assertTrue(backend.ordersOf(userId()).isEmpty())
    }
}
