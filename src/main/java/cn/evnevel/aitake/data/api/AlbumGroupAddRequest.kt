package cn.evnevel.aitake.data.api

/**
 * 批量添加请求
 */
data class AlbumGroupAddRequest(
    val groupId: Int,
    val objectType: String,
    val objectIds: List<Int>
)
