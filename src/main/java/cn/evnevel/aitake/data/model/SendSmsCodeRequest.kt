/*
 * Gson-mapped body asking for an SMS code sent to a mobile number.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

data class SendSmsCodeRequest(
    @SerializedName("mobile") val mobile: String,
    @SerializedName("scene") val scene: Int
)
