/*
 * Holds a group id and a member name; neither has a default, so both must be supplied.
 */
package cn.evnevel.aitake.data.api

data class UpdateMyMemberNameRequest(
    val groupId: Int,
    val memberName: String
)
