/*
 * Renders the album list screen body in one of three states, chosen from the loading flag and the
 * album list: a centred spinner, an empty placeholder, or a two-column grid. The constructor holds
 * State values that are read during composition. It also holds MutableState holders that are
 * handed to each grid cell, so the cells and the caller share the same dialog and sheet state.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.ui.theme.aitakeTextTertiary

internal class AlbumListViewBoxContent(
    private val albums: State<List<AlbumInfo>>,
    private val onAlbumClick: (albumId: Int, albumName: String) -> Unit,
    private val viewModel: AlbumListViewModel,
    private val onCreateAlbum: () -> Unit,
    private val loading: State<Boolean>,
    private val managingAlbum: MutableState<AlbumInfo?>,
    private val copySourceAlbum: MutableState<AlbumInfo?>,
    private val albumShareChoice: MutableState<AlbumInfo?>,
    private val albumShareDetail: MutableState<AlbumInfo?>,
    private val albumToDelete: MutableState<AlbumInfo?>,
    private val showCreateSheet: MutableState<Boolean>
) {

    @Composable
    fun Content() {
        // The spinner shows only while loading with nothing to display; if loading is true but
        // albums already exist, the grid stays on screen instead of being replaced.
        if (loading.value && albums.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (albums.value.isEmpty()) {
            // Reached when the list is empty and loading is false; no create-album cell appears
            // here, since that cell is added only in the grid branch.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.PhotoLibrary, contentDescription = null,
                        modifier = Modifier.size(48.dp), tint = aitakeTextTertiary
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(text = "暂无相册", color = aitakeTextTertiary)
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Read once so that count, keys, content types and item content all index the same
                // list snapshot during this grid build.
                val list = albums.value
                // Keys come from each album's id, which Compose requires to be unique among the
                // grid's items; for example, five albums produce cells 0 to 4, then the create
                // cell follows, giving three rows of two.
                items(
                    count = list.size,
                    key = IndexedKey({ (it as AlbumInfo).id }, list),
                    contentType = IndexedContentType(DefaultContentType, list),
                    itemContent = albumGridItem(list, onAlbumClick, viewModel, managingAlbum, copySourceAlbum, albumShareChoice, albumShareDetail, albumToDelete)
                )
                // Added after the album items, so it is always the last cell of the grid.
                item {
                    CreateAlbumItem(onCreateAlbum, showCreateSheet).invoke(this)
                }
            }
        }
    }
}
