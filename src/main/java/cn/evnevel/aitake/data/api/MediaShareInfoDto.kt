package cn.evnevel.aitake.data.api

/** 共享详情。 */
data class MediaShareInfoDto(
    val shareId: Int?,
    val groupId: Int?,
    val groupName: String?,
    val groupDescription: String?,
    val name: String?,
    val description: String?,
    val ownerId: Int?,
    val ownerName: String?,
    val permission: String?
)
