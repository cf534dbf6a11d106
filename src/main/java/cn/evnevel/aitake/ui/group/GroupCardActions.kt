package cn.evnevel.aitake.ui.group

import androidx.compose.runtime.MutableState

/** Opens this group's action menu (edit, copy all albums). */
internal class ActionGroupAction(
    private val group: GroupInfo,
    private val actionGroup: MutableState<GroupInfo?>,
) : () -> Unit {
    override fun invoke() { actionGroup.value = group }
}

/** Opens this group's member list. */
internal class MemberEditAction(
    private val group: GroupInfo,
    private val memberEditGroup: MutableState<GroupInfo?>,
) : () -> Unit {
    override fun invoke() { memberEditGroup.value = group }
}

/** Asks to delete (owner) or leave (member) this group. */
internal class DeleteGroupAction(
    private val group: GroupInfo,
    private val deleteGroup: MutableState<GroupInfo?>,
) : () -> Unit {
    override fun invoke() { deleteGroup.value = group }
}

/** Opens the media of the whole group. */
internal class GroupMediaClickAction(
    private val onGroupMediaClick: (Int, String, Int?, String?, Boolean) -> Unit,
    private val group: GroupInfo,
    private val canEdit: Boolean,
) : () -> Unit {
    override fun invoke() = onGroupMediaClick(group.id, group.name, null, null, canEdit)
}

/** Opens the media of one album shared in the group. */
internal class GroupMediaOpenAction(
    private val onGroupMediaClick: (Int, String, Int?, String?, Boolean) -> Unit,
    private val group: GroupInfo,
    private val canEdit: Boolean,
) : (GroupAlbumPreview) -> Unit {
    override fun invoke(album: GroupAlbumPreview) =
        onGroupMediaClick(group.id, group.name, album.id, album.albumName, canEdit)
}
