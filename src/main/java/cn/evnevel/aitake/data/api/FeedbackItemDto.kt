package cn.evnevel.aitake.data.api

/**
 * 后端意见反馈列表项 DTO
 */
data class FeedbackItemDto(
    val id: Long? = null,
    val type: String? = null,
    val content: String? = null,
    val contact: String? = null,
    val status: String? = null,
    val createTime: String? = null
)
