package cn.evnevel.aitake.data.api

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * ROG 统一入口 API 客户端（Retrofit 单例）
 */
object ApiClient {

    /**
     * Every request and response line from both clients goes to Log.d under this tag.
     */
    private const val TAG = "Api"

    /** The backend's address; the system property points the app at another server (tests, the start command). */
    private val baseUrl: String = System.getProperty("aitake.api.baseUrl") ?: "https://api.example/"

    // ── 外部通过此回调提供 token ────────────────────────────────────
    private var authTokenProvider: (() -> String?)? = null

    private val loggingInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor { message ->
            // The token refresh carries its token in the query, which the request line shows.
            Log.d(TAG, message.replace(Regex("(refreshToken=)[^&\\s]+"), "$1██"))
        }.apply {
            // Request lines and headers only: the bodies carry SMS codes and tokens, which stay out
            // of the log.
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }

    // ROG 业务接口用的 loggingInterceptor，仅打印请求行与请求头，不打印 body
    private val rogLoggingInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor { message ->
            Log.d(TAG, message)
        }.apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }

    // ── 鉴权接口的 OkHttpClient（无 Bearer）──────────────────────────
    private val authClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .addHeader("tenant-id", "1")
                    .addHeader("terminal", "20")
                    .addHeader("client-type", "MOBILE_APP")
                    .build()
            )
        })
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ── 业务接口的 OkHttpClient（Bearer → ROG）────────────────────────
    private val rogInterceptor = Interceptor { chain ->
        val token = authTokenProvider?.invoke()
        // The token is read on every request, so a provider set after start-up still applies.
        val builder = chain.request().newBuilder()
            .addHeader("tenant-id", "1")
            .addHeader("terminal", "20")
            .addHeader("client-type", "MOBILE_APP")
        // If no provider is set or it returns null, the request goes out without an Authorization
        // header.
        if (token != null) {
            builder.addHeader("Authorization", "Bearer $token")
        }
        chain.proceed(builder.build())
    }

    /**
     * Interceptors run in the order added, so the logger sees the headers rogInterceptor has
     * already appended.
     */
    private val rogClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(rogInterceptor)
        .addInterceptor(rogLoggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ── Retrofit 实例 ─────────────────────────────────────────────────
    private val authRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(authClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val rogRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(rogClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // ── 对外暴露的 OkHttpClient 与 token ──
    internal val rogOkHttpClient: OkHttpClient get() = rogClient
    /**
     * This calls the provider each time, so it returns the current token, or null when no provider
     * is set.
     */
    internal fun getAuthToken(): String? = authTokenProvider?.invoke()

    // ── 各业务 API 实例 ────────────────────────────────────────────────
    val authApi: AuthApi = authRetrofit.create(AuthApi::class.java)
    /**
     * ConfigApi uses the client without a Bearer token, so its calls never carry Authorization.
     */
    val configApi: ConfigApi = authRetrofit.create(ConfigApi::class.java)
    val rogApi: RogApi = rogRetrofit.create(RogApi::class.java)
    val groupApi: GroupApi = rogRetrofit.create(GroupApi::class.java)
    val payApi: PayApi = rogRetrofit.create(PayApi::class.java)
    val mediaShareApi: MediaShareApi = rogRetrofit.create(MediaShareApi::class.java)

    /**
     * 设置 Token 提供者
     */
    fun setAuthTokenProvider(provider: () -> String?) {
        // This replaces any earlier provider, and later requests read from the new one.
        authTokenProvider = provider
    }
}
