/*
 * Holds at most one pending share token in its own private SharedPreferences file. A set replaces
 * any earlier token, a clear removes it, and a blank stored value reads as no token.
 */
package cn.evnevel.aitake.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 分享 token 管理器 - 管理待处理的分享 token 状态
 */
class PendingShareManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "pending_share_prefs"
        private const val KEY_PENDING_SHARE_TOKEN = "pending_share_token"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 获取待处理的分享 token
     */
    fun getPendingToken(): String? {
        return prefs.getString(KEY_PENDING_SHARE_TOKEN, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * 设置待处理的分享 token
     */
    fun setPendingToken(token: String) {
        // apply updates the in-memory value at once, so a later getPendingToken sees the new
        // token.
        prefs.edit().putString(KEY_PENDING_SHARE_TOKEN, token).apply()
    }

    /**
     * 清除待处理的分享 token
     */
    fun clearPendingToken() {
        prefs.edit().remove(KEY_PENDING_SHARE_TOKEN).apply()
    }
}
