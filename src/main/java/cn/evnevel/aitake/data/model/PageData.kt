package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/** 通用分页 JSON 响应 */
data class PageData<T>(
    @SerializedName("list")  val list: List<T>?,
    @SerializedName("total") val total: Int?
)
