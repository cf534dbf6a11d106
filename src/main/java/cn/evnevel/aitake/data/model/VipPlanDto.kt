package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * VIP 套餐（rog/user/vip-plans）
 */
data class VipPlanDto(
    @SerializedName("id") val id: Long?,
    @SerializedName("name") val name: String?,
    @SerializedName("planCode") val planCode: String?,
    @SerializedName("productType") val productType: Int?,
    @SerializedName("productId") val productId: Long?,
    @SerializedName("regularProductPriceFormat") val regularProductPriceFormat: String?
)
