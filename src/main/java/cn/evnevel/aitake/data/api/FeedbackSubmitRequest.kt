package cn.evnevel.aitake.data.api

/**
 * 意见反馈提交请求
 */
data class FeedbackSubmitRequest(
    val type: String,
    val content: String,
    val contact: String? = null
)
