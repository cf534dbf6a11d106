/*
 * Shows the feedback screen with a back action that pops the top entry from the navigation stack.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.feedback.FeedbackView

class FeedbackRoute(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per navController, so recompositions pass FeedbackView the same lambda.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        FeedbackView(onBack)
    }
}
