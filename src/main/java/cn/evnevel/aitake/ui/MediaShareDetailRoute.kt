/*
 * Shows a share detail screen. The share token comes from the back-stack arguments and is assigned
 * to a remembered view model on each composition, and back pops the navigation stack.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.share.MediaShareDetailView
import cn.evnevel.aitake.ui.share.MediaShareDetailViewModel

class MediaShareDetailRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // An absent token argument becomes an empty string instead of null.
        val token = backStackEntry.arguments?.getString("token") ?: ""
        val model = remember { MediaShareDetailViewModel() }
        model.shareToken = token
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        MediaShareDetailView(model, onBack)
    }
}
