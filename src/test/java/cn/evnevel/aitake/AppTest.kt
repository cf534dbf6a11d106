package cn.evnevel.aitake

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.SendSmsCodeRequest
import cn.evnevel.aitake.data.model.SmsLoginRequest
import cn.evnevel.aitake.data.model.UserSession
import cn.evnevel.aitake.stubs.backend.BackendStub
import cn.evnevel.aitake.stubs.backend.smsCodeFor
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A test of the running app: MainActivity under Robolectric against the backend stand-in. */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    val app: AitakeApp get() = ApplicationProvider.getApplicationContext()
    val backend: BackendStub get() = BackendStub.shared

    fun newPhone(): String = "139" + Random.nextInt(10_000_000, 100_000_000)

    fun agreePrivacy() = runBlocking { app.privacyPreferenceManager.setPrivacyAgreed() }

    /** Signs in through the app's AuthApi as the login screen does, and stores the session. */
    fun signIn(phone: String = newPhone()): String = runBlocking {
        ApiClient.authApi.sendSmsCode(body = SendSmsCodeRequest(mobile = phone, scene = 1))
        val data = ApiClient.authApi.smsLogin(body = SmsLoginRequest(phone, backend.smsCodeFor(phone)!!)).data
        app.sessionManager.saveSession(UserSession(data.userId, data.accessToken, data.refreshToken, data.expiresTime.toString()))
        phone
    }

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).apply { link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) } }
    ).also { scenarios += it }

    fun <A : android.app.Activity> launch(activity: Class<A>): ActivityScenario<A> =
        ActivityScenario.launch(activity).also { scenarios += it }

    @After fun closeActivities() = scenarios.forEach { it.close() }

    /** The URL that the WebView on screen was asked to load. */
    fun loadedUrl(scenario: ActivityScenario<out android.app.Activity>): String? {
        compose.waitForIdle()
        var url: String? = null
        fun search(view: View) {
            if (view is WebView) url = shadowOf(view).lastLoadedUrl
            if (view is ViewGroup) (0 until view.childCount).forEach { search(view.getChildAt(it)) }
        }
        scenario.onActivity { search(it.window.decorView) }
        return url
    }

    /** Waits for a condition that the UI does not show, letting the app's threads and looper run. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
    }
}
