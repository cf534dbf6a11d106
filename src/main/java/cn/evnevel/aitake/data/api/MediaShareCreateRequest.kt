package cn.evnevel.aitake.data.api

/** 创建共享请求。 */
data class MediaShareCreateRequest(
    val mediaIds: List<Int>,
    val name: String? = null,
    val description: String? = null,
    val permission: String,
    val shareType: String,
    val password: String? = null,
    val expireTime: String? = null
)
