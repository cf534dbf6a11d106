package cn.evnevel.aitake.data.model

import com.google.gson.annotations.SerializedName

/**
 * 一键登录启用开关
 */
data class OneClickLoginConfigData(
    @SerializedName("enabled") val enabled: Boolean
)
