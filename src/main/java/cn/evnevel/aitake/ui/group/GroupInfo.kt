/*
 * Describes one group with the viewer's role, owner details and member count.
 */
package cn.evnevel.aitake.ui.group

data class GroupInfo(
    val id: Int,
    val name: String,
    val description: String?,
    val myRole: String?,
    val ownerId: Int?,
    val ownerMemberName: String?,
    val ownerNickname: String?,
    val memberCount: Int,
    val memberNames: List<String> = emptyList(),
    val members: List<GroupMemberInfo> = emptyList(),
    val cover: String? = null
)
