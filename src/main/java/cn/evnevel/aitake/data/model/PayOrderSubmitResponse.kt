/*
 * Gson-mapped result of submitting a pay order, with every field nullable.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * payData reads the snake-case key pay_data and, typed Any?, takes whatever JSON shape arrives.
 */
data class PayOrderSubmitResponse(
    @SerializedName("displayMode") val displayMode: String?,
    @SerializedName("displayContent") val displayContent: String?,
    @SerializedName("pay_data") val payData: Any?,
    @SerializedName("payUrl") val payUrl: String?
)
