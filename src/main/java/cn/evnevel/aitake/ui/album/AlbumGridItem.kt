package cn.evnevel.aitake.ui.album

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Grid cell content: draws the album at the given index and routes its card actions to the screen state.
internal fun albumGridItem(
    items: List<AlbumInfo>,
    onAlbumClick: (Int, String) -> Unit,
    viewModel: AlbumListViewModel,
    managingAlbum: MutableState<AlbumInfo?>,
    copySourceAlbum: MutableState<AlbumInfo?>,
    albumShareChoice: MutableState<AlbumInfo?>,
    albumShareDetail: MutableState<AlbumInfo?>,
    albumToDelete: MutableState<AlbumInfo?>
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val album = items[index]
    AlbumCard(
        album = album,
        onClick = AlbumClickAction(onAlbumClick, album),
        onManageClick = ManageAlbumAction(album, managingAlbum),
        onCopyClick = CopyAlbumAction(album, copySourceAlbum),
        onShareClick = ShareChoiceAction(album, albumShareChoice),
        onShareDetailClick = ShareDetailAction(album, albumShareDetail),
        onRemoveCoverClick = RemoveCoverAction(viewModel, album),
        onDeleteClick = DeleteAlbumAction(album, albumToDelete))
}
