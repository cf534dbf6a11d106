/*
 * Holds the user id and token pair that Gson reads from a one-click login reply, where only openid
 * may be absent.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * expiresTime is kept as text rather than a number.
 */
data class OneClickLoginResponse(
    @SerializedName("userId")       val userId: Long,
    @SerializedName("accessToken")  val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("expiresTime")  val expiresTime: String,
    @SerializedName("openid")       val openid: String? = null
)
