/*
 * Carries the login result that Gson fills from the JSON keys userId, accessToken, refreshToken
 * and expiresTime.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("userId")
    val userId: Long,
    
    @SerializedName("accessToken")
    val accessToken: String,
    
    @SerializedName("refreshToken")
    val refreshToken: String,
    
    @SerializedName("expiresTime")
    val expiresTime: Long
)
