package cn.evnevel.aitake.data.api

/**
 * 复制分组相册请求体
 */
data class CopyGroupAlbumsRequest(
    val groupId: Long
)
