/*
 * Covers first launch and account flows in four classes: privacy consent and the update prompt,
 * SMS and one-click sign-in, deep links that park an invite code or share token until the user can
 * act on it, and Profile with Settings. Each test first sets the backend's switches or the app's
 * managers, then launches MainActivity and drives the Compose tree. It then checks stored state
 * through app's managers or the backend's counters. Robolectric shadows play the platform's part:
 * results of started activities are fed back by hand, toasts and logs are read from shadows, and
 * the biometric prompt is completed explicitly.
 */
package cn.evnevel.aitake

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import cn.evnevel.aitake.stubs.backend.latestVersion
import cn.evnevel.aitake.stubs.backend.oneClickEnabled
import cn.evnevel.aitake.stubs.backend.smsCodeFor
import cn.evnevel.aitake.ui.showPrivacyAuthThen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** First launch: the privacy consent and the update check. */
class ConsentTest : AppTest() {
    /**
     * Refusing consent doesn't exit. The 温馨提示 dialog offers 退回阅读, which records agreement and
     * continues to sign-in.
     */
    @Test fun disagreeingOffersTheRetentionDialogWhoseAgreeIsStored() {
        launch()
        waitFor("不同意").performClick()
        waitFor("温馨提示")
        waitFor("退回阅读").performClick()
        waitFor("手机号登录")
        assertTrue(runBlocking { app.privacyPreferenceManager.hasAgreed() })
    }

    @Test fun exitFromTheRetentionDialogClosesTheApp() {
        val scenario = launch()
        waitFor("不同意").performClick()
        waitFor("退出应用").performClick()
        // isFinishing is read on the activity's thread through onActivity and carried out in a
        // local.
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test fun aNewerServerVersionOffersTheUpdate() {
        backend.latestVersion = 2
        agreePrivacy()
        launch()
        // 稍后再说 dismisses the prompt only for this launch; the next launch offers the update again.
        waitFor("稍后再说").performClick()
        compose.onNode(hasText("发现新版本")).assertDoesNotExist()

        launch()
        waitFor("更新到新版本").performClick()
        // The update click opens the store's details page for this package with ACTION_VIEW.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.endsWith("details?id=cn.evnevel.aitake"))

        // From here, starting an activity that nothing resolves fails, so the same click falls
        // back to a toast.
        shadowOf(app).checkActivities(true)
        launch()
        waitFor("更新到新版本").performClick()
        assertEquals("更新失败，请打开应用商店手动更新", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aServerVersionNotAboveTheAppsShowsNothing() {
        backend.latestVersion = 1
        agreePrivacy()
        val before = backend.requestCount("rog/config/latest-version")
        launch()
        // The request count proves the version check ran before the prompt's absence is asserted.
        // waitForIdle lets any late dialog compose first.
        await { backend.requestCount("rog/config/latest-version") > before }
        waitFor("手机号登录")
        compose.waitForIdle()
        compose.onNode(hasText("发现新版本")).assertDoesNotExist()
    }
}

/** Sign-in by SMS code and by the carrier's one-click login. */
class LoginTest : AppTest() {
    /**
     * Text fields are found by their label text combined with an editable action.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test fun smsSignInReachesTheMainScreenAndSurvivesARestart() {
        agreePrivacy()
        val scenario = launch()
        val phone = newPhone()
        waitFor("手机号登录")
        field("手机号").performTextInput(phone)
        waitFor("获取验证码").performClick()
        // The 60s countdown shows that the send succeeded.
        waitFor("60s")
        val code = backend.smsCodeFor(phone)!!
        field("验证码").performTextInput(code)
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
        openTab("我的")
        waitFor("用户" + phone.takeLast(4))
        val session = app.sessionManager.loadSession()!!
        // An expired token is refreshed with the refresh token in the request's query.
        app.sessionManager.saveSession(session.copy(expiresTime = "0"))
        assertNotNull(runBlocking { app.sessionManager.getValidAccessToken() })
        // The API log keeps request lines and headers, not the code or the tokens.
        val logged = ShadowLog.getLogsForTag("Api").map { it.msg }
        assertTrue(logged.any { "sms-login" in it } && logged.any { "refresh-token" in it })
        assertTrue(logged.none { code in it || session.token in it || session.refreshToken in it })

        // Closing and relaunching checks that the session persisted: Profile shows the user and
        // the sign-in screen is absent.
        scenario.close()
        launch()
        openTab("我的")
        waitFor("用户" + phone.takeLast(4))
        compose.onNode(hasText("手机号登录")).assertDoesNotExist()
    }

    @Test fun aFailedSendAndAWrongOrEmptyCodeShowTheirErrors() {
        agreePrivacy()
        launch()
        waitFor("手机号登录")
        // Five digits fail the format check before anything is sent.
        field("手机号").performTextInput("12345")
        waitFor("获取验证码").performClick()
        waitFor("手机号格式不正确")

        field("手机号").performTextClearance()
        field("手机号").performTextInput(newPhone())
        waitFor("获取验证码").performClick()
        // Pressing 登录 with no code typed at all.
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
        waitFor("验证码不正确")
        field("验证码").performTextInput("000000")
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
        waitFor("验证码不正确")
        // Neither failed attempt may leave a session behind.
        assertNull(app.sessionManager.loadSession())
    }

    @Test fun oneClickSignInUsesTheSimsNumberWhenTheServerEnablesIt() {
        backend.oneClickEnabled = true
        agreePrivacy()
        val phone = newPhone()
        // The granted permission and the SIM's line number let one-click login read the number;
        // the server flag set above enables the button.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number(phone)
        launch()
        waitFor("本机号码一键登录").performClick()
        openTab("我的")
        waitFor("用户" + phone.takeLast(4))
    }
}

/** Links opened with the app: an invite code or a share token waits for consent and sign-in. */
class DeepLinkTest : AppTest() {
    /**
     * The invite code is appended at the end, as in INV42.
     */
    private val inviteLink = "https://share-host.example/share?target=group_invite&code="

    @Test fun anInviteLinkShowsTheInviteAndLeavingItClearsTheCodeWithoutCompletingIt() {
        agreePrivacy()
        signIn()
        launch(inviteLink + "INV42")
        // The code is parked at launch, before the invite screen has finished.
        assertEquals("INV42", app.pendingInviteManager.getPendingCode())
        waitFor("重试")
        // Backing out of the invite screen drops the pending code without marking it completed.
        compose.onNode(hasContentDescription("返回")).performClick()
        waitFor("我的")
        assertNull(app.pendingInviteManager.getPendingCode())
        assertFalse(app.pendingInviteManager.isCompleted("INV42"))
    }

    @Test fun aCompletedInviteCodeIsSkipped() {
        agreePrivacy()
        signIn()
        // A code already marked completed is never parked, and the app goes straight to its main
        // screen.
        app.pendingInviteManager.markAsCompleted("USED1")
        launch(inviteLink + "USED1")
        waitFor("我的")
        assertNull(app.pendingInviteManager.getPendingCode())
    }

    @Test fun aShareTokenReplacesAnInviteAndWaitsForSignIn() {
        agreePrivacy()
        // With no one signed in, a share token replaces the parked invite code and waits behind a
        // prompt to sign in first.
        app.pendingInviteManager.setPendingCode("OLD")
        launch("https://share-host.example/share?token=s123")
        waitFor("您有未查看的分享，请先登录后查看")
        assertNull(app.pendingInviteManager.getPendingCode())
        assertEquals("s123", app.pendingShareManager.getPendingToken())
    }

    @Test fun aShareLinkThatArrivesOnAMediaListOpensOnceTheListIsLeft() {
        agreePrivacy()
        signIn()
        val scenario = launch()
        val before = backend.requestCount("rog/media-file/page-by-date")
        waitFor("全部照片").performClick()
        await { backend.requestCount("rog/media-file/page-by-date") > before }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://share-host.example/share?token=sNOPE"))
        scenario.onActivity {
            val started = it.intent
            // onNewIntent is protected, so reflection calls it directly to simulate a second link
            // reaching the running activity.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, link)
            it.intent = started // ActivityScenario knows its activity by the intent that started it
        }
        compose.waitForIdle()
        // The token stays parked while the media list is showing. Leaving with 返回 lets it open,
        // and the unknown token ends on the server's error with the token cleared.
        assertEquals("sNOPE", app.pendingShareManager.getPendingToken())
        compose.onNode(hasContentDescription("返回")).performClick()
        waitFor("分享不存在或已失效")
        assertNull(app.pendingShareManager.getPendingToken())
    }

    @Test fun aShareTokenStartingWithGIsConsumedWithoutAScreen() {
        agreePrivacy()
        signIn()
        val opened = backend.requestCount("rog/media-share/info")
        launch("https://share-host.example/share?target=medias_share&token=g77")
        waitFor("我的")
        await { app.pendingShareManager.getPendingToken() == null }
        // An unchanged info request count proves the g-prefixed token was cleared without opening
        // the share screen.
        assertEquals(opened, backend.requestCount("rog/media-share/info"))
    }
}

/** The Profile tab, Settings, and the device check before private content. */
class ProfileTest : AppTest() {
    @Test fun theProfileComesFromTheServerAndItsNicknameAndAvatarAreEdited() {
        agreePrivacy()
        val phone = signIn()
        val scenario = launch()
        openTab("我的")
        waitFor("用户" + phone.takeLast(4))
        waitFor("开通")
        compose.onNode(hasContentDescription("编辑资料")).performClick()
        waitFor("编辑用户信息")
        // An image that can't be read shows its message.
        waitFor("更换头像").performClick()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            // gone.png is never written, so reading it fails.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        }
        waitFor("头像读取失败，请重试")
        waitFor("更换头像").performClick()
        // Four arbitrary bytes suffice, since this path reads the file and uploads it.
        val image = File(app.cacheDir, "face.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        // Waits for both the upload request and the dialog's return with its 更换头像 button.
        await { backend.requestCount("infra/file/upload") > 0 && compose.onAllNodes(hasText("更换头像")).fetchSemanticsNodes().isNotEmpty() }
        // The nickname is the only editable field inside the dialog.
        val nickname = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        nickname.performTextClearance()
        nickname.performTextInput("小明")
        waitFor("保存").performClick()
        val user = backend.users.values.single { it.mobile == phone }
        await { user.nickname == "小明" }
        // 小明 outside any text field is the saved nickname as shown on Profile.
        waitFor(hasText("小明") and !hasSetTextAction())
        // The uploaded avatar is stored as an address under the backend's base URL.
        assertTrue(user.avatar!!.startsWith(backend.baseUrl))
    }

    @Test fun policiesBrowserAndSignOut() {
        agreePrivacy()
        signIn()
        val scenario = launch()
        openTab("我的")
        waitFor("用户协议").performScrollTo().performClick()
        await { loadedUrl(scenario) != null }
        assertEquals("https://site.example/static/html/user_agreement.html", loadedUrl(scenario))
        compose.onNode(hasContentDescription("返回")).performClick()
        waitFor("浏览器打开").performScrollTo().performClick()
        // 浏览器打开 hands the site to an external activity instead of the in-app page.
        assertEquals(Uri.parse("https://site.example"), shadowOf(app).nextStartedActivity.data)

        waitFor("退出登录").performScrollTo().performClick()
        // The dialog's second clickable is the one that confirms sign-out.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
        waitFor("手机号登录")
        assertNull(app.sessionManager.loadSession())
    }

    @Test fun settingsOpenFromProfileAndSigningOutThereLeadsToLogin() {
        agreePrivacy()
        signIn()
        val main = launch()
        openTab("我的")
        waitFor("设置").performScrollTo().performClick()
        // Robolectric only records the start, so SettingsActivity is launched separately next.
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Settings' own rows come last: its window is the newest.
        fun settingsRow(text: String) = compose.onAllNodes(hasText(text)).let { it[it.fetchSemanticsNodes().size - 1] }
        val settings = launch(SettingsActivity::class.java)
        waitFor("设置")
        settingsRow("隐私政策").performClick()
        await { loadedUrl(settings) != null }
        assertEquals("https://site.example/static/html/privacy.html", loadedUrl(settings))
        compose.onNode(hasContentDescription("返回")).performClick()
        settingsRow("退出登录").performClick()
        waitFor("退出").performClick()
        await { app.sessionManager.loadSession() == null }
        compose.waitForIdle()
        settings.onActivity { assertTrue(it.isFinishing) }
        // Cycling MainActivity through CREATED back to RESUMED resumes it after Settings; it finds
        // no session and shows sign-in.
        main.moveToState(Lifecycle.State.CREATED)
        main.moveToState(Lifecycle.State.RESUMED)
        waitFor("手机号登录")
    }

    @Test fun privateContentWaitsForTheDeviceToConfirmTheUser() {
        agreePrivacy()
        signIn()
        val scenario = launch()
        waitFor("我的")
        var shown = false
        // Idling the looper alone leaves shown false; only a successful biometric authentication
        // runs the callback.
        scenario.onActivity { showPrivacyAuthThen(it) { shown = true } }
        ShadowLooper.idleMainLooper()
        assertFalse(shown)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertTrue(shown)
    }
}
