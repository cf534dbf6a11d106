/*
 * Builds the local photo library screen. Optional album and group ids from the route go into a
 * view model created through its Factory, and back pops the stack.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.local.LocalPhotoLibraryView
import cn.evnevel.aitake.ui.local.LocalPhotoLibraryViewModel

internal class LocalPhotoLibraryRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        // getInt gives 0 for a missing key, and takeIf turns 0 or a negative id into null.
        val albumId = backStackEntry.arguments?.getInt("albumId")?.takeIf { id -> id > 0 }
        val groupId = backStackEntry.arguments?.getInt("groupId")?.takeIf { id -> id > 0 }
        // The factory runs only when no view model exists yet for the current owner; later calls
        // reuse it.
        val localPhotoLibraryViewModel: LocalPhotoLibraryViewModel =
            viewModel(
                factory = LocalPhotoLibraryViewModel.Factory(context, albumId, groupId)
            )
        LocalPhotoLibraryView(
            localPhotoLibraryViewModel,
            { navController.popBackStack() }
        )
    }
}
