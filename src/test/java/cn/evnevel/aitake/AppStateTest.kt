/*
 * Checks the stored state kept by AitakeApp's managers: the pending invite code and the list of
 * completed codes, the pending share token, the privacy agreement, and the user session together
 * with ApiClient's token. Persistence is checked by building a new manager over the same app and
 * reading the value back. AppTestRunner gives the privacy and session stores fresh instances in
 * each test, so those reads start empty.
 */
package cn.evnevel.aitake

import androidx.test.core.app.ApplicationProvider
import cn.evnevel.aitake.data.PendingInviteManager
import cn.evnevel.aitake.data.PrivacyPreferenceManager
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.UserSession
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The stored state that the start reads, through the managers AitakeApp creates. */
@RunWith(AppTestRunner::class)
class AppStateTest {
    private val app = ApplicationProvider.getApplicationContext<AitakeApp>()

    @Test fun pendingInviteCodeIsSetReadClearedAndCompletedCodesStay() {
        val invites = app.pendingInviteManager
        assertNull(invites.getPendingCode())
        invites.setPendingCode("ABC123")
        assertEquals("ABC123", invites.getPendingCode())
        invites.setPendingCode("  ")
        assertNull("a blank code is no code", invites.getPendingCode())
        invites.clearPendingCode()
        assertNull(invites.getPendingCode())

        assertFalse(invites.isCompleted("ABC123"))
        // ABC123 is marked first and then 60 other codes, so it is the oldest entry until it is
        // marked a second time below.
        invites.markAsCompleted("ABC123")
        (1..60).forEach { invites.markAsCompleted("old$it") }
        invites.markAsCompleted("ABC123")
        // A new manager reads the same store: the code marked last is kept, the oldest are dropped.
        val reloaded = PendingInviteManager(app)
        assertTrue(reloaded.isCompleted("ABC123"))
        // That makes 61 distinct codes; old1 being gone while ABC123 and old60 remain holds only
        // if the store keeps fewer than 61 and drops the oldest first.
        assertFalse(reloaded.isCompleted("old1"))
        assertTrue(reloaded.isCompleted("old60"))
    }

    @Test fun pendingShareTokenIsSetAndCleared() {
        val shares = app.pendingShareManager
        shares.setPendingToken("tok42")
        assertEquals("tok42", shares.getPendingToken())
        shares.clearPendingToken()
        assertNull(shares.getPendingToken())
    }

    /**
     * runBlocking is used because setPrivacyAgreed is called inside a coroutine; a new manager
     * then reads the stored flag.
     */
    @Test fun privacyAgreementPersists() = runBlocking {
        assertFalse(app.privacyPreferenceManager.hasAgreed())
        app.privacyPreferenceManager.setPrivacyAgreed()
        assertTrue(PrivacyPreferenceManager(app).hasAgreed())
    }

    @Test fun sessionIsSavedReadClearedAndTheTokenProviderFollowsIt() {
        val sessions = app.sessionManager
        assertNull(sessions.loadSession())
        assertNull(ApiClient.getAuthToken())
        // Expiry is one hour ahead as a millisecond string, so getValidAccessToken returns the
        // stored token as it is.
        val session = UserSession(userId = 7, token = "access-1", refreshToken = "refresh-1",
            expiresTime = (System.currentTimeMillis() + 3_600_000).toString())
        sessions.saveSession(session)
        assertEquals(session, sessions.loadSession())
        // ApiClient's token follows the saved session and returns to null when the session is
        // cleared.
        assertEquals("access-1", ApiClient.getAuthToken())
        assertEquals("access-1", runBlocking { sessions.getValidAccessToken() })
        sessions.clearSession()
        assertNull(sessions.loadSession())
        assertNull(ApiClient.getAuthToken())

        // A caller cancelled while its expired token is refreshed keeps the stored session.
        val expired = session.copy(expiresTime = System.currentTimeMillis().toString())
        sessions.saveSession(expired)
        // The coroutine cancels itself before asking for a token, so the refresh of the expired
        // token starts already cancelled; the saved session must stay unchanged.
        runBlocking { launch { cancel(); sessions.getValidAccessToken() }.join() }
        assertEquals(expired, sessions.loadSession())
    }
}
