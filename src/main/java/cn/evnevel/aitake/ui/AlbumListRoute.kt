/*
 * Connects the album list screen to navigation. Tapping an album pushes a media route built from
 * the album's id and name. The create-sheet flag is read from a MutableState the caller supplies,
 * and dismissing the sheet clears it through that same state.
 */
package cn.evnevel.aitake.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.album.AlbumListView
import cn.evnevel.aitake.ui.album.AlbumListViewModel

class AlbumListRoute(
    private val albumListViewModel: AlbumListViewModel,
    private val navController: NavHostController,
    private val openCreateSheetState: MutableState<Boolean>
) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Slashes become underscores before encoding so the name stays a single path segment, e.g.
        // "a/b c" becomes "a_b%20c".
        val onNavigate: (Int, String) -> Unit = remember(navController) {
            { albumId, albumName ->
                navController.navigate("media/album/$albumId/${Uri.encode(albumName.replace("/", "_"))}") {
                    launchSingleTop = true
                }
            }
        }
        val onCreate: () -> Unit = remember { {} }
        // Reading the value here makes this composable recompose whenever the flag changes.
        val isCreateSheetOpen = openCreateSheetState.value
        val onDismissCreateSheet: () -> Unit = remember {
            { openCreateSheetState.value = false }
        }
        AlbumListView(
            viewModel = albumListViewModel,
            onNavigate = onNavigate,
            onCreate = onCreate,
            openCreateSheet = isCreateSheetOpen,
            onDismissCreateSheet = onDismissCreateSheet
        )
    }
}
