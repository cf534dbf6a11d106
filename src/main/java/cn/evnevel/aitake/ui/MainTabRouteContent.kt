/*
 * Builds the home tab's screen by turning navigation actions into callbacks and handing them to
 * HomeView. Each callback calls navController with a route string, and most pass launchSingleTop
 * so a route already on top is not stacked twice. Several callbacks first write a MutableState
 * passed in from outside, such as the history date, the create-sheet flag, the create-tag flag or
 * the sort pair, and only then navigate. That write-then-navigate order means the value is already
 * set when the target route is composed.
 */
package cn.evnevel.aitake.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.evnevel.aitake.SettingsActivity
import cn.evnevel.aitake.ui.home.HomeView
import cn.evnevel.aitake.ui.home.HomeViewModel

/**
 * Holds the navigation controller, the optional host activity and the shared state holders, so the
 * invoke operator can be called as the composable body of a navigation destination.
 */
internal class MainTabRouteContent(
    private val homeViewModel: HomeViewModel,
    private val navController: NavHostController,
    private val activity: FragmentActivity?,
    private val initialHistoryMonthDayState: MutableState<Pair<Int, Int>?>,
    private val openCreateSheetWhenOnAlbum: MutableState<Boolean>,
    private val openCreateTagWhenOnTags: MutableState<Boolean>,
    private val initialSortForAllState: MutableState<Pair<String, String>?>,
    private val isHomePreviewOpen: MutableState<Boolean>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
                    // Keying remember on navController keeps the same lambda instance across
                    // recompositions, so HomeView receives stable parameters unless the controller
                    // changes.
                    val navigateLocalPhotos = remember(navController) { { navController.navigate("local_photos") { launchSingleTop = true } } }
                    val navigateAllPhotos = remember(navController) { { navController.navigate("media/all/全部照片") { launchSingleTop = true } } }
                    val navigateStarred = remember(navController) { { navController.navigate("media/starred/starred") { launchSingleTop = true } } }
                    // Slashes become underscores before encoding so a name cannot add path
                    // segments. For example, id 5 with name "a/b" gives "media/album/5/a_b".
                    val navigateAlbum = remember(navController) { { albumId: Int, name: String -> navController.navigate("media/album/$albumId/${Uri.encode(name.replace("/", "_"))}") { launchSingleTop = true } } }
                    // The second Int argument is ignored, and the lambda is rebuilt when either
                    // the activity or the controller changes.
                    val navigateMedia: (String, Int?, Int?, Int?) -> Unit = remember(activity, navController) {
                        { name: String, _: Int?, month: Int?, day: Int? ->
                            if (name == "历史的今天" && month != null && day != null) {
                                // The month and day are stored only for the history name and only
                                // when both are non-null; otherwise the earlier value is left as
                                // it was.
                                initialHistoryMonthDayState.value = month to day
                            }
                            // Known names map to fixed routes, and two different names lead to the
                            // same all-photos route. Any other name falls back to "media/all/"
                            // followed by the raw name, which is not encoded.
                            val mediaRoute: String = when (name) {
                                "我的收藏" -> "media/starred/我的收藏"
                                "我的隐私" -> "media/private/我的隐私"
                                "为你推荐" -> "media/recommend/为你推荐"
                                "全部照片" -> "media/all/全部照片"
                                "全部相片" -> "media/all/全部照片"
                                "历史的今天" -> "media/history/历史的今天"
                                "最近添加" -> "media/recent/最近添加"
                                else -> "media/all/$name"
                            }
                            // Private media only opens after the user passes the privacy check
                            if (mediaRoute.startsWith("media/private/")) {
                                // With no activity, the privacy check cannot run and the private
                                // route is never opened.
                                activity?.let { fa ->
                                    showPrivacyAuthThen(fa) {
                                        navController.navigate(mediaRoute) { launchSingleTop = true }
                                    }
                                }
                            } else {
                                navController.navigate(mediaRoute) { launchSingleTop = true }
                            }
                        }
                    }
                    // The flag is raised before navigating. popUpTo with inclusive removes any
                    // existing Album entry, so the tab is relaunched as a fresh entry.
                    val openCreateSheet = remember(navController) {
                        {
                            openCreateSheetWhenOnAlbum.value = true
                            navController.navigate(TabScreen.Album.route) {
                                popUpTo(TabScreen.Album.route) { inclusive = true }
                                launchSingleTop = true
                            }
                        }
                    }
                    // Opens the tags route directly, without setting the create-tag flag.
                    val navigateTags = remember(navController) { { navController.navigate("tags") { launchSingleTop = true } } }
                    val openCreateTag = remember(navController) {
                        {
                            openCreateTagWhenOnTags.value = true
                            navController.navigate("tags") { launchSingleTop = true }
                        }
                    }
                    val navigateTag = remember(navController) {
                        { tagId: Int, tagName: String ->
                            navController.navigate("media/tag/$tagId/${Uri.encode(tagName.replace("/", "_"))}") { launchSingleTop = true }
                        }
                    }
                    val navigateAllSorted = remember(navController) {
                        {
                            // The sort pair is set to creation time, descending, before opening
                            // the all-photos route.
                            initialSortForAllState.value = "createTime" to "desc"
                            navController.navigate("media/all/全部照片") { launchSingleTop = true }
                        }
                    }
                    val navigateAlbumTab = remember(navController) {
                        {
                            // Popping up to Home with saveState, together with restoreState, keeps
                            // Home at the base of the stack and brings back the Album tab's saved
                            // state when it is reopened.
                            navController.navigate(TabScreen.Album.route) {
                                popUpTo(TabScreen.Home.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    }
                    val navigateDuplicate = remember(navController) { { navController.navigate("duplicate") { launchSingleTop = true } } }
                    // Created once with no keys; it only mirrors the preview's visibility into the
                    // shared state.
                    val onHomePreviewChange = remember { { open: Boolean -> isHomePreviewOpen.value = open } }
                    // The settings callback is not remembered, and it does nothing when there is
                    // no activity.
                    HomeView(
                        viewModel = homeViewModel,
                        onOpenLocalPhotos = navigateLocalPhotos,
                        onOpenAllPhotos = navigateAllPhotos,
                        onOpenStarred = navigateStarred,
                        onOpenAlbum = navigateAlbum,
                        onOpenMedia = navigateMedia,
                        onOpenCreateSheet = openCreateSheet,
                        onOpenTags = navigateTags,
                        onOpenCreateTag = openCreateTag,
                        onOpenTag = navigateTag,
                        onOpenAllPhotosSorted = navigateAllSorted,
                        onOpenAlbumsTab = navigateAlbumTab,
                        onOpenDuplicate = navigateDuplicate,
                        onRecommendPreviewVisibilityChanged = onHomePreviewChange,
                        onOpenSettings = { activity?.let { it.startActivity(SettingsActivity.intent(it)) } }
                    )
    }
}
