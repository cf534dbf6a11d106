package cn.evnevel.aitake.ui.album

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Grid cell content: draws the album at the given index and routes its card actions to the screen state.
internal fun albumGridItem(
    items: List<AlbumInfo>,
    onAlbumClick: (String, String) -> Unit,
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
        onClick = { onAlbumClick(album.name, album.recordCaptureMode) },
        onManageClick = { managingAlbum.value = album },
        onCopyClick = { copySourceAlbum.value = album },
        onShareClick = { albumShareChoice.value = album },
        onShareDetailClick = { albumShareDetail.value = album },
        onSyncClick = { viewModel.syncWithConfirmation(album.name) },
        onDeleteClick = { albumToDelete.value = album })
}
