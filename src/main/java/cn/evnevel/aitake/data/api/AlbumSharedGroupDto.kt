package cn.evnevel.aitake.data.api

/**
 * 专辑已分享的组信息
 */
data class AlbumSharedGroupDto(
    val groupId: Int,
    val groupName: String?
)
