/*
 * Hosts the main logged-in screen: a Scaffold with a four-tab bottom bar and a NavHost holding
 * every in-app route. The tab view models and several Compose states are created above the
 * NavHost, so one route can set a flag or initial value that another route reads later. A share
 * token passed in from outside is turned into navigation to the media share screen once the
 * visible route allows it. The token is then set to null and reported through onShareFlowComplete.
 */
package cn.evnevel.aitake.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.evnevel.aitake.SettingsActivity
import cn.evnevel.aitake.ui.group.GroupListViewModel
import cn.evnevel.aitake.ui.album.AlbumListViewModel
import cn.evnevel.aitake.ui.home.HomeViewModel
import cn.evnevel.aitake.ui.tag.TagListViewModel

import cn.evnevel.aitake.viewmodel.AuthViewModel

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * pendingShareToken belongs to the caller, and this composable clears it after handling;
 * authViewModel is used only by the profile route.
 */
@Composable
fun MainTabView(
    authViewModel: AuthViewModel,
    pendingShareToken: MutableState<String?>? = null,
    onShareFlowComplete: () -> Unit = {},
) {
    // Throws ClassCastException if this is hosted in a context that is not a FragmentActivity.
    val activity = LocalContext.current as FragmentActivity
    // Created outside NavHost, so these view models belong to the enclosing owner and keep their
    // state across tab switches.
    val homeViewModel = viewModel<HomeViewModel>()
    val tagListViewModel = viewModel<TagListViewModel>()
    val groupListViewModel = viewModel<GroupListViewModel>()
    val albumListViewModel = viewModel<AlbumListViewModel>()
    // rememberNavController saves and restores its back stack across activity recreation, so the
    // open route survives a rotation.
    val navController = rememberNavController()

    /** 置 true 时 AlbumListScreen 打开创建相册弹窗，并在消费后置 false */
    val openCreateSheetWhenOnAlbum = rememberSaveable { mutableStateOf(false) }
    /** 置 true 时 TagListScreen 打开创建标签弹窗，并在消费后置 false */
    val openCreateTagWhenOnTags = rememberSaveable { mutableStateOf(false) }
    /** 首页预览是否打开 */
    val isHomePreviewOpen = remember { mutableStateOf(false) }
    // Shared by the home callbacks, which write it, and MediaListScreen, which reads it. It lives
    // out here so the value survives the change of destination and activity recreation.
    val initialHistoryMonthDayState = rememberSaveable { mutableStateOf<Pair<Int, Int>?>(null) }
    /** 全部素材页默认排序：排序字段与顺序。null 表示不校正 */
    val initialSortForAllState = rememberSaveable(saver = Saver<MutableState<Pair<String, String>?>, Any>(
        save = { it.value },
        restore = { mutableStateOf(it as? Pair<String, String>) }
    )) { mutableStateOf<Pair<String, String>?>(null) }

    // With zero content insets, the body padding holds only the bottom bar's space, and that space
    // is zero on routes where MainTabBar draws nothing.
    Scaffold(
                modifier = Modifier.fillMaxSize(),
                contentWindowInsets = WindowInsets(0.dp), // 子页自行处理系统栏 padding
                bottomBar = { MainTabBar(navController) }
            ) { padding ->
                // ========== Deep Link: 分享 Token 处理 ==========
                // 处理从外部传入的 pendingShareToken
                // Keyed on the route as well, so a token skipped on a media screen is handled once
                // the user leaves it.
                val shownRoute = navController.currentBackStackEntryAsState().value?.destination?.route
                // Navigating to media_share changes shownRoute and restarts this effect, but the
                // token is already null by then, so the restart does nothing.
                LaunchedEffect(pendingShareToken?.value, shownRoute) {
                    // Skipped while a route starting with "media" or "group_media" is on screen;
                    // that prefix also covers media_share, media/all and media/tag. The token is
                    // then neither cleared nor completed until another route is shown.
                    pendingShareToken?.value?.let { token ->
                        // 避免在已有分享流程中重复启动
                        val currentRoute = navController.currentDestination?.route
                        // Covers both group_media routes, which differ only in segment count
                        // (three or five).
                        if (currentRoute?.startsWith("media") != true &&
                            currentRoute?.startsWith("group_media") != true) {

                            // Tokens starting with "g" open no screen, yet still fall through to
                            // the clearing and completion below, so they are consumed without
                            // navigation.
                            if (token.startsWith("g")) {
                                // 群组分享 Token 暂不处理
                            } else {
                                // 媒体分享 Token
                                navController.navigate("media_share/$token") {
                                    // Leaves home as the only entry below the share screen, so
                                    // going back from it returns home.
                                    popUpTo("home") { inclusive = false }
                                }
                            }

                            // 清除 pendingShareToken，避免重复处理
                            pendingShareToken?.value = null
                            // Runs only after a token was handled; a token skipped by the route
                            // check never reaches this call.
                            onShareFlowComplete()
                        }
                    }
                }

                // Home is the start destination, and MainTabBar's popUpTo on startDestinationId
                // relies on that to keep home at the bottom of the stack.
                NavHost(
                    navController = navController,
                    startDestination = TabScreen.Home.route,
                    modifier = Modifier.padding(padding)
                ) {
                    // Only home receives every hoisted state; the album, tags and media routes
                    // each get just the ones they take, and isHomePreviewOpen goes to home alone.
                    composable(TabScreen.Home.route) {
                        with(
                            MainTabRouteContent(
                                homeViewModel, navController, activity, initialHistoryMonthDayState,
                                openCreateSheetWhenOnAlbum, openCreateTagWhenOnTags, initialSortForAllState, isHomePreviewOpen
                            )
                        ) { invoke(it) }
                    }
                    composable(TabScreen.Group.route) {
                        GroupListRoute(groupListViewModel, navController)(this, it)
                    }
                    // Both arguments are optional query values that default to -1, so a plain
                    // "local_photos" and "local_photos?albumId=3" both match, with groupId -1 in
                    // each.
                    composable(
                        route = "local_photos?albumId={albumId}&groupId={groupId}",
                        arguments = listOf(
                            navArgument("albumId") { type = NavType.IntType; defaultValue = -1 },
                            navArgument("groupId") { type = NavType.IntType; defaultValue = -1 }
                        )
                    ) {
                        LocalPhotoLibraryRoute(navController)(this, it)
                    }
                    composable(TabScreen.Album.route) {
                        with(AlbumListRoute(albumListViewModel, navController, openCreateSheetWhenOnAlbum)) { invoke(it) }
                    }
                    // Settings opens as its own activity rather than a route, so it sits above
                    // this activity, and finishing it returns here with the back stack intact.
                    composable(TabScreen.Profile.route) {
                        ProfileRoute(
                            authViewModel = authViewModel,
                            navController = navController,
                            activity = activity,
                            onNavigateToDuplicate = { navController.navigate("duplicate") },
                            onSettingsClick = { activity.startActivity(SettingsActivity.intent(activity)) }
                        ).Content(this, it)
                    }
                    composable("duplicate") {
                        DuplicateCleanRoute(navController)(this, it)
                    }
                    composable("feedback") {
                        FeedbackRoute(navController).Content(this, it)
                    }
                    composable("tags") {
                        TagListRoute(tagListViewModel, navController, openCreateTagWhenOnTags).Content(this, it)
                    }
                    composable("subscribe") {
                        SubscribeRoute(navController).Content(this, it)
                    }
                    // url is a query argument, so any & or = inside it has to arrive encoded, or
                    // it would split the value.
                    composable(
                        route = "pay_web?url={url}&orderId={orderId}",
                        arguments = listOf(
                            navArgument("url") { type = NavType.StringType },
                            navArgument("orderId") { type = NavType.StringType }
                        )
                    ) {
                        with(PayWebRouteContent(navController)) { invoke(it) }
                    }
                    composable(
                        route = "pay_result/{orderId}"
                    ) {
                        PayResultRoute(navController)(this, it)
                    }
                    // 标签媒体列表（media/tag/...）
                    composable(
                        route = "media/tag/{tagId}/{tagName}"
                    ) {
                        // Like the other routes, it is invoked with the AnimatedContentScope and
                        // the back stack entry, which carries the path arguments.
                        TagMediaRoute(navController)(this, it)
                    }
                    // 统一媒体列表（media/{mode}/{pageName}）
                    composable(
                        route = "media/{mode}/{pageName}"
                    ) {
                        // 使用外层已声明的 rememberSaveable 状态
                        MediaCategoryRoute(initialSortForAllState, initialHistoryMonthDayState, navController)(this, it)
                    }
                    // 相册素材列表
                    composable(
                        route = "media/album/{albumId}/{name}"
                    ) {
                        // Unlike the "media/{mode}/{pageName}" route, the initial month/day and
                        // sort states are not passed here.
                        with(MediaListRoute(navController)) { invoke(it) }
                    }
                    // ========== 群组素材列表 ==========
                    composable(
                        route = "group_media/{groupId}/{groupName}/{isAdmin}"
                    ) {
                        // Both group_media patterns use the same route class; the five-segment
                        // form adds albumId and albumName for an album inside a group.
                        GroupMediaRoute(navController)(this, it)
                    }
                    // 群组相册内部素材列表
                    composable(
                        route = "group_media/{groupId}/{groupName}/{albumId}/{albumName}/{isAdmin}"
                    ) {
                        GroupMediaRoute(navController)(this, it)
                    }
                    composable("my_share") {
                        MyShareRoute(navController).Content(this, it)
                    }
                    // 分享素材
                    composable(
                        route = "media_share/{token}"
                    ) {
                        // This is also where the pending-token effect above navigates.
                        with(MediaShareDetailRoute(navController)) { invoke(it) }
                    }
                }
            }
        }

/** 底部标签栏：仅在四个标签页上显示 */
@Composable
private fun MainTabBar(navController: NavHostController) {
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // On any non-tab route, such as duplicate or media_share, the bar is not drawn at all.
    if (TabScreen.all.none { it.route == currentRoute }) return
    NavigationBar {
        // Tabs missing from the graph are skipped; all four are registered above, so all four
        // show, in TabScreen.all order.
        TabScreen.all.filter { navController.graph.findNode(it.route) != null }.forEach { tab ->
            NavigationBarItem(
                selected = currentRoute == tab.route,
                onClick = {
                    navController.navigate(tab.route) {
                        // Popping to home with saveState keeps tab screens from stacking up and
                        // stores the popped tab's stack. restoreState brings a tab's saved stack
                        // back, and launchSingleTop prevents a second copy of the current tab.
                        popUpTo(navController.graph.startDestinationId) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.title) }
            )
        }
    }
}
