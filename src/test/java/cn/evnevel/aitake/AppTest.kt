package cn.evnevel.aitake

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.SendSmsCodeRequest
import cn.evnevel.aitake.data.model.SmsLoginRequest
import cn.evnevel.aitake.data.model.UserSession
import cn.evnevel.aitake.stubs.backend.BackendStub
import cn.evnevel.aitake.stubs.backend.smsCodeFor
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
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

    /** A small solid-colour PNG; different colours give different bytes. */
    fun png(rgb: Int): ByteArray {
        fun chunk(type: String, data: ByteArray): ByteArray {
            val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }.value
            return java.nio.ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data).putInt(crc.toInt()).array()
        }
        val row = byteArrayOf(0) + ByteArray(8 * 3) { i -> (rgb shr (16 - 8 * (i % 3))).toByte() }
        val header = java.nio.ByteBuffer.allocate(13).putInt(8).putInt(8).put(8).put(2).put(0).put(0).put(0).array()
        val pixels = java.io.ByteArrayOutputStream().also { out -> java.util.zip.DeflaterOutputStream(out).use { z -> repeat(8) { z.write(row) } } }.toByteArray()
        return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", header) + chunk("IDAT", pixels) + chunk("IEND", ByteArray(0))
    }

    /** Uploads a file as the signed-in user through the app's own RogApi; returns its id. */
    fun upload(name: String, bytes: ByteArray = png(name.hashCode()), takenAt: Long? = null, type: String = "image/png"): Int = runBlocking {
        val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type.toMediaType()))
        ApiClient.rogApi.uploadMediaFile(part, fileCreateTime = takenAt?.toString()?.toRequestBody()).data.toInt()
    }

    fun launch(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).apply { link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) } }
    ).also { scenarios += it }

    fun <A : android.app.Activity> launch(activity: Class<A>): ActivityScenario<A> =
        ActivityScenario.launch(activity).also { scenarios += it }

    @After fun closeActivities() = scenarios.forEach { it.close() }

    /**
     * The app's ROG calls are answered on the main thread, as their coroutines are resumed on a device.
     * The compose test runs the screens' coroutines (LaunchedEffect, rememberCoroutineScope) unconfined:
     * one answered on an OkHttp thread would go on there, racing the composition on the main thread,
     * and the screen could miss the state it loaded. A call made on the main thread runs at once.
     */
    @Before fun answerApiCallsOnTheMainThread() {
        val main = Handler(Looper.getMainLooper())
        val onMain = object : AbstractExecutorService() {
            override fun execute(task: Runnable) { if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task) }
            override fun shutdown() {}
            override fun shutdownNow(): MutableList<Runnable> = mutableListOf()
            override fun isShutdown() = false
            override fun isTerminated() = false
            override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
        }
        Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }
            .set(ApiClient.rogOkHttpClient.dispatcher, onMain)
    }

    /**
     * For a view model's own loads (resumed on the main thread by viewModelScope): the ROG calls are
     * answered on OkHttp's threads, as on a device, so a call is still in flight when the next starts.
     */
    fun answerApiCallsOnOkHttpThreads() = Dispatcher::class.java.getDeclaredField("executorServiceOrNull")
        .apply { isAccessible = true }.set(ApiClient.rogOkHttpClient.dispatcher, null)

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

    /** Opens a tab of the main screen by its label. */
    fun openTab(label: String) = waitFor(hasText(label) and hasAnyAncestor(SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.SelectableGroup))).performClick()

    /** Prints the texts on screen (when a wait times out). */
    fun dumpTexts() = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .forEach { println("on screen: " + it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)) }

    /** Waits for a condition that the UI does not show, letting the app's threads and looper run. */
    fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() >= end) dumpTexts()
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            runFrame()
        }
    }

    /** Lets the app's threads and looper run for a while, so that what is still in flight lands. */
    fun runFor(ms: Long) = repeat((ms / 20).toInt()) { runFrame() }

    private fun runFrame() {
        Thread.sleep(20)
        // Coroutines resumed from network threads wait for the next frame of the test clock.
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 30_000): SemanticsNodeInteraction =
        waitFor(hasText(text, substring), timeoutMs)

    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 30_000): SemanticsNodeInteraction {
        await(timeoutMs) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher, useUnmergedTree = true)[0]
    }
}
