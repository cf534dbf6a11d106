package cn.evnevel.aitake.data.api

/**
 * 批量移除请求（与添加格式相同）
 */
data class AlbumGroupRemoveRequest(
    val groupId: Int,
    val objectType: String,
    val objectIds: List<Int>
)
