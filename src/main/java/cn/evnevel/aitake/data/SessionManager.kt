/*
 * Stores a login session (user id, access token, refresh token, expiry) as four string entries in
 * a preferences DataStore and hands out a usable access token. Writes and clears hold one Mutex
 * and block the calling thread through runBlocking. Reads also block, and they yield null unless
 * all four entries exist and the id parses as a Long. getValidAccessToken loads the session and
 * checks expiry with a five-minute margin. When the token has expired, it calls the refresh
 * endpoint, then saves the new session on success or wipes the stored one on failure.
 */
package cn.evnevel.aitake.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.UserSession

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Top-level delegate, so every SessionManager instance reads and writes the same "session_prefs"
 * file.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session_prefs")

private fun getDataStore(context: Context): DataStore<Preferences> = context.sessionDataStore

/**
 * 会话管理器：负责 Token 的存储、读取和清除（使用 DataStore）
 */
class SessionManager(private val context: Context) {

    private val dataStore: DataStore<Preferences> = getDataStore(context)
    /**
     * The lock belongs to each instance, so it orders only the writes made through this
     * SessionManager.
     */
    private val mutex = Mutex() // 协程级写锁，防止并发写入

    // 定义 DataStore 键
    private val userIdKey = stringPreferencesKey("userId")
    private val tokenKey = stringPreferencesKey("token")
    private val refreshTokenKey = stringPreferencesKey("refreshToken")
    /**
     * Kept as text; isAccessTokenExpired parses it as epoch milliseconds.
     */
    private val expiresTimeKey = stringPreferencesKey("expiresTime")

    /**
     * 保存登录会话（使用 Mutex 确保原子写入）
     */
    fun saveSession(session: UserSession) {
        runBlocking {
            mutex.withLock {
                dataStore.edit { prefs ->
                    prefs[userIdKey] = session.userId.toString()
                    prefs[tokenKey] = session.token
                    prefs[refreshTokenKey] = session.refreshToken
                    prefs[expiresTimeKey] = session.expiresTime
                }
            }
        }
    }

    /**
     * 读取本地保存的登录会话（同步阻塞调用）。
     * 任一字段缺失或 userId 无法解析时返回 null。
     */
    fun loadSession(): UserSession? = runBlocking {
        // first() takes the current snapshot of the store and stops collecting, so each call reads
        // once and returns.
        dataStore.data.map { prefs ->
            val userIdStr = prefs[userIdKey]
            val token = prefs[tokenKey]
            val refreshToken = prefs[refreshTokenKey]
            val expiresTime = prefs[expiresTimeKey]

            // Since saveSession writes all four keys in one edit, a partly filled store only
            // arises from outside writes; it still yields null.
            if (userIdStr != null && token != null && refreshToken != null && expiresTime != null) {
                try {
                    UserSession(
                        userId = userIdStr.toLong(),
                        token = token,
                        refreshToken = refreshToken,
                        expiresTime = expiresTime
                    )
                } catch (e: NumberFormatException) { null }
            } else null
        }.first()
    }

    /**
     * 清除本地存储的用户 session。
     * 使用 Mutex 确保原子清除。
     */
    fun clearSession() {
        runBlocking {
            mutex.withLock {
                dataStore.edit { it.clear() }
            }
        }
    }

    /**
     * 检查当前 accessToken 是否过期（包含提前5分钟余量）。
     * @return true 表示已过期或无效（需要刷新），false 表示仍然有效。
     */
    private fun isAccessTokenExpired(): Boolean {
        // Reads the store again instead of reusing the caller's session. A missing session counts
        // as expired.
        val session = loadSession() ?: return true
        try {
            val expiryMillis = session.expiresTime.toLong()
            val currentMillis = System.currentTimeMillis()
            // 提前5分钟（300000毫秒）判定过期，确保请求发出时 token 仍有效
            return currentMillis + 300000 >= expiryMillis
        } catch (e: NumberFormatException) {
            return true // 过期时间解析失败，按过期处理
        }
    }

    /**
     * 获取有效的 accessToken。
     * - 如果当前 token 未过期，直接返回。
     * - 如果已过期或即将过期，自动使用 refreshToken 刷新，并保存新的 session。
     * - 如果刷新失败（网络错误、refreshToken 也过期等），清除本地 session 并返回 null。
     */
    suspend fun getValidAccessToken(): String? {
        val session = loadSession() ?: return null
        if (!isAccessTokenExpired()) {
            return session.token
        }

        // 尝试刷新
        return try {
            // On this path saveSession and clearSession run runBlocking inside a suspend function,
            // which blocks the current thread until the write ends.
            val response = ApiClient.authApi.refreshToken(refreshToken = session.refreshToken)
            if (response.isSuccess && response.data != null) {
                val newTokenData = response.data
                val newSession = UserSession(
                    userId = newTokenData.userId,
                    token = newTokenData.accessToken,
                    refreshToken = newTokenData.refreshToken,
                    expiresTime = newTokenData.expiresTime.toString()
                )
                // 保存新 token
                saveSession(newSession)
                newSession.token
            } else {
                // A non-success response or null data also triggers this path. clear() removes
                // every key in the store, not only these four.
                clearSession()
                null
            }
        } catch (e: CancellationException) {
            // A cancelled caller is no failed refresh: the session stays and the cancellation goes on.
            throw e
        } catch (e: Exception) {
            // Any other exception, network errors included, wipes the stored session, so the caller
            // must log in again.
            clearSession()
            null
        }
    }
}
