/*
 * Builds the profile screen's actions and passes them, with the auth view model, to ProfileView.
 * Most actions navigate to fixed routes, logout goes to the view model, and the settings and
 * duplicate actions come from the caller. Each action is remembered against what it captures.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.profile.ProfileView
import cn.evnevel.aitake.viewmodel.AuthViewModel

class ProfileRoute(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
    private val activity: FragmentActivity?,
    private val onNavigateToDuplicate: () -> Unit,
    private val onSettingsClick: () -> Unit
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onLogout = remember(authViewModel) { { authViewModel.logout() } }
        // Subscribe and feedback navigate without launchSingleTop, unlike tags, private and my
        // share.
        val onSubscribe = remember(navController) { { navController.navigate("subscribe") } }
        val onFeedback = remember(navController) { { navController.navigate("feedback") } }
        val onTags = remember(navController) { { navController.navigate("tags") { launchSingleTop = true } } }
        // With a null activity the private action does nothing; otherwise the private media route
        // opens only after showPrivacyAuthThen runs its callback.
        val onPrivate: () -> Unit = remember(activity, navController) {
            { activity?.let { a -> showPrivacyAuthThen(a) { navController.navigate("media/private/private") { launchSingleTop = true } } } }
        }
        val onMyShare = remember(navController) { { navController.navigate("my_share") { launchSingleTop = true } } }
        ProfileView(authViewModel, onLogout, onSubscribe, onFeedback, onTags, onPrivate, onMyShare, onSettingsClick, onNavigateToDuplicate)
    }
}
