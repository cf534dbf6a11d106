/*
 * Declares the login, SMS code, token refresh and logout endpoints as suspend Retrofit calls, each
 * answering with a CommonResult wrapper. ApiClient builds this interface on the client that adds
 * no bearer token, so logout takes its Authorization value as a parameter. The leading slash in
 * every path makes Retrofit resolve it against the host root of the base URL.
 */
package cn.evnevel.aitake.data.api

import cn.evnevel.aitake.data.model.CommonResult
import cn.evnevel.aitake.data.model.LoginResponse
import cn.evnevel.aitake.data.model.OneClickLoginConfigData
import cn.evnevel.aitake.data.model.OneClickLoginRequest
import cn.evnevel.aitake.data.model.OneClickLoginResponse
import cn.evnevel.aitake.data.model.SendSmsCodeRequest
import cn.evnevel.aitake.data.model.SmsLoginRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {

    /**
     * 获取一键登录配置
     */
    @GET("/app-api/member/auth/one-click-login/config")
    suspend fun getOneClickLoginConfig(
        @Header("tenant-id") tenantId: String = "1"
    ): CommonResult<OneClickLoginConfigData>

    @Headers("Content-Type: application/json")
    @POST("/app-api/member/auth/one-click-login")
    suspend fun oneClickLogin(
        @Header("tenant-id") tenantId: String = "1",
        @Body body: OneClickLoginRequest
    ): CommonResult<OneClickLoginResponse>

    @Headers("Content-Type: application/json")
    @POST("/app-api/member/auth/sms-login")
    suspend fun smsLogin(
        @Header("tenant-id") tenantId: String = "1",
        @Body body: SmsLoginRequest
    ): CommonResult<LoginResponse>

    @Headers("Content-Type: application/json")
    @POST("/app-api/member/auth/send-sms-code")
    suspend fun sendSmsCode(
        @Header("tenant-id") tenantId: String = "1",
        @Body body: SendSmsCodeRequest
    ): CommonResult<Boolean?>

    /**
     * The refresh token travels in the query string, not a body, and ApiClient's logger masks that
     * parameter in the printed request line.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/member/auth/refresh-token")
    suspend fun refreshToken(
        @Header("tenant-id") tenantId: String = "1",
        @Query("refreshToken") refreshToken: String
    ): CommonResult<LoginResponse>

    /**
     * Callers pass the whole header value, including any scheme prefix, because nothing on this
     * client adds one.
     */
    @Headers("Content-Type: application/json")
    @POST("/app-api/member/auth/logout")
    suspend fun logout(
        @Header("Authorization") auth: String,
        @Header("tenant-id") tenantId: String = "1"
    ): CommonResult<Boolean?>
}
