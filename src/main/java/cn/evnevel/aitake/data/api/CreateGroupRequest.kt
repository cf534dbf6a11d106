package cn.evnevel.aitake.data.api

/**
 * 创建分组请求
 */
data class CreateGroupRequest(
    val name: String,
    val description: String? = null
)
