/*
 * Gson-mapped body for logging in with a mobile number and its SMS code.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

data class SmsLoginRequest(
    @SerializedName("mobile") val mobile: String,
    @SerializedName("code") val code: String
)
