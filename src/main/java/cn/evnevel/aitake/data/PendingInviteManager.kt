/*
 * Keeps one pending group invite code and a history of codes already tried, both in a private
 * SharedPreferences file. The pending code is a single string slot that is set, read and cleared
 * on its own. The history is one comma-joined string, ordered oldest to newest and capped at 50
 * entries. Blank codes are never recorded or reported as tried.
 */
package cn.evnevel.aitake.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 邀请码管理器 - 管理待处理的邀请码状态
 */
class PendingInviteManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "pending_invite_prefs"
        private const val KEY_PENDING_INVITE_CODE = "pending_group_invite_code"
        private const val KEY_COMPLETED_INVITE_CODES = "completed_invite_codes"
        private const val MAX_COMPLETED_CODES = 50
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 获取待处理的邀请码
     */
    fun getPendingCode(): String? {
        // A stored blank string comes back as null, so callers only have to handle one "nothing
        // pending" case.
        return prefs.getString(KEY_PENDING_INVITE_CODE, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * 设置待处理的邀请码
     */
    fun setPendingCode(code: String) {
        prefs.edit().putString(KEY_PENDING_INVITE_CODE, code).apply()
    }

    /**
     * 清除待处理的邀请码
     */
    fun clearPendingCode() {
        prefs.edit().remove(KEY_PENDING_INVITE_CODE).apply()
    }

    /**
     * 检查邀请码是否已被尝试加入
     * 
     * @param code 邀请码
     * @return true表示已尝试过，false表示未尝试
     */
    fun isCompleted(code: String): Boolean {
        if (code.isBlank()) return false
        return loadCompletedCodes().contains(code)
    }

    /**
     * 标记邀请码已尝试加入
     */
    fun markAsCompleted(code: String) {
        if (code.isBlank()) return
        
        // loadCompletedCodes keeps the stored order, so the list starts oldest first.
        val completed = loadCompletedCodes().toMutableList()
        // Remove if exists to move to the end (newest)
        completed.remove(code)
        completed.add(code)
        
        // Trim if too many
        if (completed.size > MAX_COMPLETED_CODES) {
            // With 51 entries, subList(0, 1) is cleared, so only the oldest code is dropped.
            completed.subList(0, completed.size - MAX_COMPLETED_CODES).clear()
        }
        
        prefs.edit().putString(KEY_COMPLETED_INVITE_CODES, completed.joinToString(",")).apply()
    }

    private fun loadCompletedCodes(): Set<String> {
        val raw = prefs.getString(KEY_COMPLETED_INVITE_CODES, null) ?: return emptySet()
        // Each item is trimmed and blank items are skipped. Duplicates merge, and the first-seen
        // order is kept.
        return raw.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }
}
