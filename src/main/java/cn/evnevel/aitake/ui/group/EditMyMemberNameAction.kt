/*
 * No-argument callback bound to one group; invoking it writes that group into a shared Compose
 * state, replacing any earlier value.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.runtime.MutableState

internal class EditMyMemberNameAction(
    private val group: GroupInfo,
    private val editingMyMemberNameGroup: MutableState<GroupInfo?>,
) : () -> Unit {
    override fun invoke() = setEditingMyMemberNameGroup(editingMyMemberNameGroup, group)
}

internal fun setEditingMyMemberNameGroup(state: MutableState<GroupInfo?>, group: GroupInfo) {
    state.value = group
}
