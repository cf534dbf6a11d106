/*
 * Gson request body that names the plan to pay for by its planCode.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

data class VipPayRequest(
    @SerializedName("planCode") val planCode: String
)
