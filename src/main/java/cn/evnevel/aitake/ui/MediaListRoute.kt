/*
 * Shows one album's media list. The album id and title come from the back-stack arguments and are
 * assigned to a remembered view model, which is set to ALL mode. MediaListView is then rendered
 * with a back action that pops the navigation stack.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.media.MediaListMode
import cn.evnevel.aitake.ui.media.MediaListView
import cn.evnevel.aitake.ui.media.MediaListViewModel

class MediaListRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric id falls back to 0, e.g. "12" gives 12 but "x" gives 0.
        val albumId = backStackEntry.arguments?.getString("albumId")?.toIntOrNull() ?: 0
        val name = backStackEntry.arguments?.getString("name") ?: "相册"
        val model = remember { MediaListViewModel() }
        // The model survives recomposition, but these fields are reassigned on every pass.
        model.albumId = albumId
        model.mode = MediaListMode.ALL
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onItemClick: (HomeMediaItem, List<HomeMediaItem>) -> Unit = remember {
            { _, _ -> }
        }
        MediaListView(name, model, onBack, onItemClick)
    }
}
