/*
 * Stores the given member in memberToRemove, replacing any earlier value held there.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.runtime.MutableState

internal fun setMemberToRemove(
    memberToRemove: MutableState<GroupMemberInfo?>,
    member: GroupMemberInfo
) {
    memberToRemove.value = member
}
