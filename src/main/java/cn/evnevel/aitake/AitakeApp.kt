/*
 * Builds the process-wide managers once in onCreate and keeps their setters private. It then hands
 * ApiClient a provider that reads the saved session's token each time it is called. Screens reach
 * these managers by casting application to AitakeApp, so they exist only after onCreate has run.
 */
package cn.evnevel.aitake

import android.app.Application
import cn.evnevel.aitake.data.PendingInviteManager
import cn.evnevel.aitake.data.PendingShareManager
import cn.evnevel.aitake.data.PrivacyPreferenceManager
import cn.evnevel.aitake.data.SessionManager
import cn.evnevel.aitake.data.api.ApiClient

/**
 * 应用入口：持有会话、隐私偏好与待处理邀请/分享的管理器
 */
class AitakeApp : Application() {

    /**
     * With lateinit, reading any of these before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionManager: SessionManager
        private set
    lateinit var privacyPreferenceManager: PrivacyPreferenceManager
        private set
    lateinit var pendingInviteManager: PendingInviteManager
        private set
    lateinit var pendingShareManager: PendingShareManager
        private set

    override fun onCreate() {
        super.onCreate()
        sessionManager = SessionManager(this)
        privacyPreferenceManager = PrivacyPreferenceManager(this)
        pendingInviteManager = PendingInviteManager(this)
        pendingShareManager = PendingShareManager(this)
        // 已登录用户重启后仍带上保存的 token
        ApiClient.setAuthTokenProvider { sessionManager.loadSession()?.token }
    }
}
