/*
 * Records the group and album given to a long-press callback as one pair in a shared Compose
 * state; each call replaces any earlier pair.
 */
package cn.evnevel.aitake.ui.group

import androidx.compose.runtime.MutableState

internal class AlbumLongPressAction(
    private val albumLongPressMenu: MutableState<Pair<GroupInfo, GroupAlbumPreview>?>,
) : (GroupInfo, GroupAlbumPreview) -> Unit {
    override fun invoke(group: GroupInfo, album: GroupAlbumPreview) =
        setAlbumLongPressMenu(albumLongPressMenu, group to album)
}

internal fun setAlbumLongPressMenu(
    state: MutableState<Pair<GroupInfo, GroupAlbumPreview>?>,
    menu: Pair<GroupInfo, GroupAlbumPreview>,
) {
    state.value = menu
}
