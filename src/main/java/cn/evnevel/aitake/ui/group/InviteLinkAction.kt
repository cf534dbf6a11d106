/*
 * Callback bound to one group; invoking it stores that group in the shared state, replacing any
 * earlier value.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.runtime.MutableState

internal class InviteLinkAction(
    private val group: GroupInfo,
    private val inviteLinkGroup: MutableState<GroupInfo?>,
) : () -> Unit {
    override fun invoke() = setInviteLinkGroup(inviteLinkGroup, group)
}

internal fun setInviteLinkGroup(state: MutableState<GroupInfo?>, group: GroupInfo) {
    state.value = group
}
