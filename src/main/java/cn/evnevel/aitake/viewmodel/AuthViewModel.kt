/*
 * Drives phone-number sign-in: SMS-code login and one-click login each call ApiClient.authApi and,
 * on success, save a UserSession through SessionManager, point ApiClient's token provider at the
 * stored token, and set isLoggedIn. The screen writes phone and code directly and observes the
 * other flows for loading state, error text, the resend countdown and whether one-click login is
 * offered. Construction reads any saved session and fetches the one-click switch; logout undoes
 * the login steps locally even if the server call fails.
 */
package cn.evnevel.aitake.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cn.evnevel.aitake.data.SessionManager
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.OneClickLoginRequest
import cn.evnevel.aitake.data.model.SendSmsCodeRequest
import cn.evnevel.aitake.data.model.SmsLoginRequest
import cn.evnevel.aitake.data.model.UserSession
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val sessionManager: SessionManager
) : ViewModel() {

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    val phone = MutableStateFlow("")
    val code = MutableStateFlow("")
    val loading = MutableStateFlow(false)
    /**
     * Null means no countdown is running; otherwise it holds the seconds left before another code
     * can be requested.
     */
    val sendCodeCountdown = MutableStateFlow<Int?>(null)
    val sendCodeErrorMessage = MutableStateFlow<String?>(null)
    val loginErrorMessage = MutableStateFlow<String?>(null)
    /**
     * Stays false until the config request succeeds and reports enabled, and drops back to false
     * on any error.
     */
    val oneClickLoginEnabled = MutableStateFlow(false)
    val oneClickLoginLoading = MutableStateFlow(false)

    init {
        // Runs synchronously, so isLoggedIn reflects a stored session before the UI first collects
        // it; the config fetch below completes later.
        checkLogin()
        loadOneClickLoginConfig()
    }

    /** 加载一键登录开关状态 */
    fun loadOneClickLoginConfig() {
        viewModelScope.launch {
            try {
                val response = ApiClient.authApi.getOneClickLoginConfig()
                oneClickLoginEnabled.value = response.isSuccess && response.data?.enabled == true
            } catch (e: Exception) {
                oneClickLoginEnabled.value = false
            }
        }
    }

    fun checkLogin() {
        val session = sessionManager.loadSession()
        // Only the presence of a stored session is checked here, not its expiry.
        _isLoggedIn.value = session != null
    }

    fun sendSmsCode() {
        viewModelScope.launch {
            // Cleared first so a message from an earlier attempt is not shown during the new one.
            sendCodeErrorMessage.value = null
            try {
                val response = ApiClient.authApi.sendSmsCode(
                    body = SendSmsCodeRequest(mobile = phone.value, scene = 1)
                )
                if (response.isSuccess) {
                    // Must be seeded before startCountdown, which reads this value and returns
                    // immediately if it is null.
                    sendCodeCountdown.value = 60
                    startCountdown()
                } else {
                    sendCodeErrorMessage.value = response.msg ?: "发送失败"
                }
            } catch (e: Exception) {
                sendCodeErrorMessage.value = e.message ?: "网络错误"
            }
        }
    }

    private fun startCountdown() {
        viewModelScope.launch {
            // Example: starting at 60, each one-second tick publishes 59, 58, ... 1 and finally
            // null, so observers never see 0.
            var countdown = sendCodeCountdown.value ?: return@launch
            while (countdown > 0) {
                delay(1000)
                countdown -= 1
                sendCodeCountdown.value = if (countdown > 0) countdown else null
            }
        }
    }

    fun login() {
        viewModelScope.launch {
            // Reset after the try/catch, so loading clears whether the server accepts, rejects or
            // the call throws.
            loading.value = true
            loginErrorMessage.value = null
            try {
                val response = ApiClient.authApi.smsLogin(
                    body = SmsLoginRequest(mobile = phone.value, code = code.value)
                )
                val loginData = response.data
                if (response.isSuccess && loginData != null) {
                    val session = UserSession(
                        userId = loginData.userId,
                        token = loginData.accessToken,
                        refreshToken = loginData.refreshToken,
                        expiresTime = loginData.expiresTime.toString()
                    )
                    sessionManager.saveSession(session)
                    // The lambda reads the session on every call, so later changes to the stored
                    // session are seen without resetting the provider.
                    ApiClient.setAuthTokenProvider { sessionManager.loadSession()?.token }
                    _isLoggedIn.value = true
                } else {
                    loginErrorMessage.value = response.msg ?: "登录失败"
                }
            } catch (e: Exception) {
                loginErrorMessage.value = e.message ?: "网络错误"
            }
            loading.value = false
        }
    }

    fun logout() {
        viewModelScope.launch {
            try {
                // A null token skips the server call and goes straight to local cleanup.
                val accessToken = sessionManager.getValidAccessToken()
                if (accessToken != null) {
                    ApiClient.authApi.logout("Bearer $accessToken")
                }
            } catch (_: Exception) {
                // 远端登出失败不阻塞本地清理
            }
            sessionManager.clearSession()
            // After this, requests made through ApiClient get no token from the provider.
            ApiClient.setAuthTokenProvider { null }
            _isLoggedIn.value = false
        }
    }

    /**
     * The accessToken argument is the one-click credential sent to the server, separate from the
     * session token it returns.
     */
    fun oneClickLogin(accessToken: String) {
        viewModelScope.launch {
            oneClickLoginLoading.value = true
            loginErrorMessage.value = null
            try {
                val response = ApiClient.authApi.oneClickLogin(
                    body = OneClickLoginRequest(accessToken = accessToken)
                )
                Log.d("result1", "success=${response.isSuccess}")
                val loginData = response.data
                if (response.isSuccess && loginData != null) {
                    val session = UserSession(
                        userId = loginData.userId,
                        token = loginData.accessToken,
                        refreshToken = loginData.refreshToken,
                        expiresTime = parseExpiresTimeToMillisString(loginData.expiresTime)
                    )
                    sessionManager.saveSession(session)
                    ApiClient.setAuthTokenProvider { sessionManager.loadSession()?.token }

                    _isLoggedIn.value = true
                    Log.d("login reult","result")
                } else {
                    loginErrorMessage.value = response.msg ?: "一键登录失败"
                }
            } catch (e: Exception) {
                loginErrorMessage.value = e.message ?: "网络错误"
            }
            // Cleared on every path through the try/catch, matching how login() handles loading.
            oneClickLoginLoading.value = false
        }
    }
    /**
     * 将服务端返回的 expiresTime 统一转换为毫秒时间戳字符串。
     * 兼容：
     * 1) 纯毫秒数字字符串；
     * 2) ISO-8601 UTC 时间字符串（yyyy-MM-dd'T'HH:mm:ss）。
     */
    private fun parseExpiresTimeToMillisString(expiresTime: String): String {
        // Example: a digits-only value is returned unchanged; anything with a sign, space or
        // separator goes on to the date parser.
        val pureNumber = expiresTime.all { it.isDigit() }
        if (pureNumber) return expiresTime

        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // parse(String) reads from the start and may leave trailing text unread, while a
            // ParseException falls to the catch and returns the input untouched.
            parser.parse(expiresTime)?.time?.toString() ?: expiresTime
        } catch (_: Exception) {
            expiresTime
        }
    }
    fun clearSendCodeError() {
        sendCodeErrorMessage.value = null
    }

    fun clearLoginError() {
        loginErrorMessage.value = null
    }

    /** 清除一键登录 loading 状态 */
    fun clearOneClickLoading() {
        oneClickLoginLoading.value = false
    }

    /** 标记一键登录进行中 */
    fun startOneClickLogin() {
        oneClickLoginLoading.value = true
    }

    /**
     * Ignores modelClass and always builds an AuthViewModel, hence the unchecked cast.
     */
    class Factory(private val sessionManager: SessionManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AuthViewModel(sessionManager) as T
        }
    }
}
