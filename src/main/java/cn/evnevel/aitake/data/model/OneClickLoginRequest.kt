package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * 一键登录请求
 */
data class OneClickLoginRequest(
    @SerializedName("accessToken") val accessToken: String
)
