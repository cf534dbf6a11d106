/*
 * Shows the share list screen, wiring back to a stack pop and a share token to its own share
 * route.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.share.MyShareView
import cn.evnevel.aitake.ui.share.MyShareViewModel

class MyShareRoute(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unkeyed remember keeps this model only while the content stays composed.
        val model = remember { MyShareViewModel() }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Token "abc" opens media_share/abc, and launchSingleTop avoids stacking a duplicate on
        // top.
        val onShareToken = remember(navController) { { token: String -> navController.navigate("media_share/$token") { launchSingleTop = true } } }
        MyShareView(model, onBack, onShareToken)
    }
}
