/*
 * Gson-mapped body for submitting a pay order by id through a payment channel.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * Callers may pass only id and channelCode, since the other two fields have defaults.
 */
data class PayOrderSubmitRequest(
    @SerializedName("id") val id: Long,
    @SerializedName("channelCode") val channelCode: String,
    @SerializedName("channelExtras") val channelExtras: Map<String, String> = emptyMap(),
    @SerializedName("returnUrl") val returnUrl: String? = null
)
