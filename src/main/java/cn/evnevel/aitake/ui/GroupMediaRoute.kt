/*
 * Reads the route's string arguments, pushes them into a remembered GroupMediaViewModel, starts
 * one load of the user id and then the first media page, and renders GroupMediaView with a back
 * action that pops the stack.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.group.GroupMediaView
import cn.evnevel.aitake.ui.group.GroupMediaViewModel

internal class GroupMediaRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing or non-numeric group id falls back to 0.
        val groupId = backStackEntry.arguments?.getString("groupId")?.toIntOrNull() ?: 0
        val groupName = backStackEntry.arguments?.getString("groupName")
        // This is null when the argument is absent or not numeric.
        val albumId = backStackEntry.arguments?.getString("albumId")?.toIntOrNull()
        val albumName = backStackEntry.arguments?.getString("albumName")
        val isAdmin = backStackEntry.arguments?.getString("isAdmin") == "1"
        // The view model survives recomposition but not leaving composition.
        val groupMediaViewModel = remember { GroupMediaViewModel() }
        // These fields are reassigned on every recomposition, so they always match the current
        // arguments.
        groupMediaViewModel.groupId = groupId
        groupMediaViewModel.albumId = albumId
        groupMediaViewModel.isGroupAdmin = isAdmin
        // The Unit key runs this once per entry into composition.
        LaunchedEffect(Unit) {
            loadGroupMedia(groupMediaViewModel)
        }
        // Keyed on navController so the lambda stays the same instance across recompositions.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        GroupMediaView(
            groupMediaViewModel,
            "群组",
            onBack,
            canEditAlbum = true
        )
    }
}

/** 首次加载：当前用户 ID（判断可否移除）与第一页素材 */
private suspend fun loadGroupMedia(viewModel: GroupMediaViewModel) {
    // This is awaited before loadMedia, so the id is set before the first page, if the fetch
    // succeeded.
    loadCurrentUserId(viewModel)
    viewModel.loadMedia(true)
}
