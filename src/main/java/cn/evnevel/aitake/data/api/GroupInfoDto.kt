/*
 * Carries a group's id, name, description, role fields, owner fields and a nullable member list;
 * only id is non-null.
 */
package cn.evnevel.aitake.data.api

data class GroupInfoDto(
    val id: Int,
    val name: String?,
    val description: String?,
    val myRole: String?,
    val myRoleName: String?,
    val ownerId: Int?,
    val ownerMemberName: String?,
    val ownerNickname: String?,
    val ownerAvatar: String?,
    val ownerRoleName: String?,
    val members: List<GroupMemberDto>?
)
