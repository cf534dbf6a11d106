/*
 * Request body sending a purchase receipt with its transaction, product and plan identifiers for
 * verification.
 */
package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

data class ApplePayVerifyRequest(
    @SerializedName("planCode") val planCode: String,
    @SerializedName("receiptData") val receiptData: String,
    @SerializedName("transactionId") val transactionId: String,
    @SerializedName("productId") val productId: String
)
