package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.group.GroupMediaView
import cn.evnevel.aitake.ui.group.GroupMediaViewModel

class GroupMediaRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric groupId falls back to 0, while albumId stays null.
        val groupId = backStackEntry.arguments?.getString("groupId")?.toIntOrNull() ?: 0
        val albumId = backStackEntry.arguments?.getString("albumId")?.toIntOrNull()
        val albumName = backStackEntry.arguments?.getString("albumName")
        // Only the exact string "1" grants admin; any other value or no value means false.
        val isAdmin = backStackEntry.arguments?.getString("isAdmin") == "1"

        // The model survives recomposition, but its ids are reassigned on every pass, so it
        // follows the current arguments.
        val model = remember { GroupMediaViewModel() }
        model.groupId = groupId
        model.albumId = albumId
        model.groupAdmin = isAdmin

        // Keyed on Unit, this load runs once per entry into composition, not when the ids change.
        LaunchedEffect(Unit) {
            loadGroupMedia(model)
        }

        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        GroupMediaView(model, "群组", onBack, canEditAlbum = true)
    }
}
