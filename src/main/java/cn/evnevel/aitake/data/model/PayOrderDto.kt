package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/** 支付订单 DTO */
data class PayOrderDto(
    @SerializedName("id")              val id: Long?,
    @SerializedName("status")          val status: Int?,
    @SerializedName("payChannelCode")  val payChannelCode: String?,
    @SerializedName("subject")         val subject: String?,
    @SerializedName("price")           val price: Double?
)
