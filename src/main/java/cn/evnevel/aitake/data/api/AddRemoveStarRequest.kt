package cn.evnevel.aitake.data.api

/**
 * 星标请求参数
 */
data class AddRemoveStarRequest(
    val mediaFileIds: List<Int>
)
