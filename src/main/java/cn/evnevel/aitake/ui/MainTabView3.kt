package cn.evnevel.aitake.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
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
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import cn.evnevel.aitake.ui.album.AlbumListViewModel
import cn.evnevel.aitake.ui.group.GroupListViewModel
import cn.evnevel.aitake.ui.home.HomeViewModel
import cn.evnevel.aitake.ui.tag.TagListViewModel
import cn.evnevel.aitake.viewmodel.AuthViewModel

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

@Composable
fun MainTabView(
    pendingShareToken: MutableState<String?>? = null,
    onShareFlowComplete: () -> Unit = {},
) {
    // Throws ClassCastException if this is hosted in a context that is not a FragmentActivity.
    val activity = LocalContext.current as FragmentActivity
    // Created outside NavHost, so these view models belong to the enclosing owner and keep their
    // state across tab switches.
    val homeViewModel = hiltViewModel<HomeViewModel>()
    val tagListViewModel = hiltViewModel<TagListViewModel>()
    val albumListViewModel = hiltViewModel<AlbumListViewModel>()
    val groupListViewModel = hiltViewModel<GroupListViewModel>()
    val authViewModel = hiltViewModel<AuthViewModel>()
    val navController = rememberNavController()

    /** 置 true 时 AlbumListScreen 打开创建相册弹窗，并在消费后置 false */
    var openCreateSheetWhenOnAlbum by rememberSaveable { mutableStateOf(false) }
    /** 置 true 时 TagListScreen 打开创建标签弹窗，并在消费后置 false */
    var openCreateTagWhenOnTags by rememberSaveable { mutableStateOf(false) }
    /** 首页预览是否打开 */
    var isHomePreviewOpen by remember { mutableStateOf(false) }
    // Shared by the home callbacks, which write it, and MediaListScreen, which reads it. It lives
    // out here so the value survives the change of destination and activity recreation.
    val initialHistoryMonthDayState = rememberSaveable { mutableStateOf<Pair<Int, Int>?>(null) }
    /** 全部素材页默认排序：排序字段与顺序。null 表示不校正 */
    val initialSortForAllState = rememberSaveable(stateSaver = Saver<MutableState<Pair<String, String>?>, Any>(
        save = { it.value },
        restore = { mutableStateOf(it as? Pair<String, String>) }
    )) { mutableStateOf<Pair<String, String>?>(null) }

    Scaffold(
                modifier = Modifier.fillMaxSize(),
                contentWindowInsets = WindowInsets(0.dp) // 子页自行处理系统栏 padding
            ) { padding ->
                // ========== Deep Link: 分享 Token 处理 ==========
                // 处理从外部传入的 pendingShareToken
                LaunchedEffect(pendingShareToken?.value) {
                    // Skipped while a route starting with "media" or "group_media" is on screen;
                    // that prefix also covers media_share, media/all and media/tag. The token is
                    // then neither cleared nor completed, and the effect runs again only when the
                    // token value changes.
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

                NavHost(
                    navController = navController,
                    startDestination = TabScreen.Home.route,
                    modifier = Modifier.padding(padding)
                ) {
                    composable(TabScreen.Home.route) {
                        HomeScreen(
                            viewModel = homeViewModel,
                            onMediaClick = { mediaId ->
                                navController.navigate("media/all/$mediaId")
                            },
                            onTimeSortInvalid = { month, day ->
                                initialHistoryMonthDayState.value = Pair(month, day)
                                initialSortForAllState.value = null
                                navController.navigate(TabScreen.Album.route) {
                                    // Trims the stack back to home and, with launchSingleTop,
                                    // keeps repeated clicks from stacking copies of the album tab.
                                    // The same pair is used by every tab jump from home.
                                    popUpTo(TabScreen.Home.route) { inclusive = false }
                                    launchSingleTop = true
                                }
                            },
                            onMonthDayClick = { month, day ->
                                initialHistoryMonthDayState.value = Pair(month, day)
                                initialSortForAllState.value = null
                                navController.navigate(TabScreen.Album.route) {
                                    popUpTo(TabScreen.Home.route) { inclusive = false }
                                    launchSingleTop = true
                                }
                            },
                            onLocalPhotosClick = { albumId, groupId ->
                                if (albumId != null || groupId != null) {
                                    // -1 matches the navArgument defaultValue of the local_photos
                                    // route, so a missing id reads the same as an omitted one. At
                                    // least one of the two is a real id here.
                                    val a = albumId ?: -1
                                    val g = groupId ?: -1
                                    // Both query arguments are always present in this form; the
                                    // bare "local_photos" route below relies on the same -1
                                    // defaults.
                                    navController.navigate("local_photos?albumId=$a&groupId=$g")
                                } else {
                                    // 默认跳转到本地图片页面
                                    navController.navigate("local_photos")
                                }
                            },
                            onGroupNavigate = { mainTab ->
                                val route = when (mainTab) {
                                    // Any mainTab other than 1 or 3 falls back to the home route.
                                    1 -> TabScreen.Group.route
                                    3 -> TabScreen.Album.route
                                    else -> TabScreen.Home.route
                                }
                                navController.navigate(route) {
                                    popUpTo(TabScreen.Home.route) { inclusive = false }
                                    launchSingleTop = true
                                }
                            },
                            onCreateAlbumClick = {
                                openCreateSheetWhenOnAlbum = true
                                navController.navigate(TabScreen.Album.route) {
                                    popUpTo(TabScreen.Home.route) { inclusive = false }
                                    launchSingleTop = true
                                }
                            },
                            onCreateTagClick = {
                                openCreateTagWhenOnTags = true
                                navController.navigate("tags")
                            },
                            onSettingsClick = { activity.startActivity(cn.evnevel.aitake.SettingsActivity.intent(activity)) },
                            isPreviewOpen = { isHomePreviewOpen },
                            onPreviewOpenChange = { isHomePreviewOpen = it }
                        )
                    }
                    composable(TabScreen.Group.route) {
                        GroupListScreen(
                            viewModel = groupListViewModel,
                            onNavigateToGroupMedia = { groupId, groupName, isAdmin ->
                                navController.navigate("group_media/$groupId/$groupName/$isAdmin")
                            }
                        )
                    }
                    composable(TabScreen.Album.route) {
                        AlbumListScreen(
                            viewModel = albumListViewModel,
                            openCreateSheetFromExternal = openCreateSheetWhenOnAlbum,
                            onExternalCreateSheetConsumed = { openCreateSheetWhenOnAlbum = false },
                            onAlbumClick = { },
                            onNavigateToAllMedia = { _, _ ->
                                navController.navigate("media/all/0") {
                                    popUpTo(TabScreen.Album.route) { inclusive = false }
                                    launchSingleTop = true
                                }
                            }
                        )
                    }
                    composable(TabScreen.Profile.route) {
                        ProfileScreen(
                            viewModel = authViewModel,
                            onNavigateToSubscribe = { navController.navigate("subscribe") },
                            onNavigateToTags = { navController.navigate("tags") },
                            onNavigateToMyShare = { navController.navigate("my_share") },
                            onNavigateToDuplicate = { navController.navigate("duplicate") },
                            onNavigateToFeedback = { navController.navigate("feedback") },
                            onSettingsClick = { activity.startActivity(cn.evnevel.aitake.SettingsActivity.intent(activity)) }
                        )
                    }
                    composable("tags") {
                        TagListScreen(
                            viewModel = tagListViewModel,
                            openCreateSheetFromExternal = openCreateTagWhenOnTags,
                            onExternalCreateSheetConsumed = { openCreateTagWhenOnTags = false },
                            onMediaClick = { _, _ -> navController.navigateUp() },
                            onNavigateToGallery = { tagId, title ->
                                val encodedTitle = URLEncoder.encode(title, StandardCharsets.UTF_8.toString())
                                navController.navigate("media/tag/$tagId/$encodedTitle")
                            }
                        )
                    }
                    composable("my_share") {
                        MyShareScreen(
                            navController = navController
                        )
                    }
                    composable("feedback") {
                        FeedbackScreen(
                            navController = navController
                        )
                    }
                    composable("subscribe") {
                        SubscribeScreen(
                            navController = navController
                        )
                    }
                    composable(
                        route = "pay_web?url={url}&orderId={orderId}",
                        arguments = listOf(
                            navArgument("url") { type = NavType.StringType },
                            navArgument("orderId") { type = NavType.StringType }
                        )
                    ) {
                        PayWebScreen(
                            navController = navController
                        )
                    }
                    composable(
                        route = "pay_result/{orderId}"
                    ) {
                        PayResultScreen(
                            navController = navController
                        )
                    }
                    // 标签媒体列表（media/tag/...）
                    composable(
                        route = "media/tag/{tagId}/{tagName}"
                    ) {
                        TagMediaListScreen(
                            navController = navController
                        )
                    }
                    // 统一媒体列表（media/{mode}/{pageName}）
                    composable(
                        route = "media/{mode}/{pageName}"
                    ) {
                        // 使用外层已声明的 rememberSaveable 状态
                        MediaListScreen(
                            navController = navController,
                            initialHistoryMonthDayState = initialHistoryMonthDayState,
                            initialSortForAllState = initialSortForAllState
                        )
                    }
                    composable("duplicate") {
                        DuplicateManageScreen(
                            navController = navController
                        )
                    }
                    composable(
                        route = "local_photos?albumId={albumId}&groupId={groupId}",
                        arguments = listOf(
                            navArgument("albumId") { type = NavType.IntType; defaultValue = -1 },
                            navArgument("groupId") { type = NavType.IntType; defaultValue = -1 }
                        )
                    ) {
                        // Created inside the destination, so this view model is scoped to the
                        // local_photos back stack entry and is dropped when that entry is popped.
                        val localViewModel = hiltViewModel<LocalPhotosViewModel>()
                        LocalPhotosScreen(
                            navController = navController,
                            viewModel = localViewModel
                        )
                    }
                    // ========== 群组素材列表 ==========
                    composable(
                        route = "group_media/{groupId}/{groupName}/{isAdmin}"
                    ) {
                        GroupMediaListScreen(navController = navController)
                    }
                    // 群组相册内部素材列表
                    composable(
                        route = "group_media/{groupId}/{groupName}/{albumId}/{albumName}/{isAdmin}"
                    ) {
                        GroupMediaListScreen(navController = navController)
                    }
                    // 分享素材
                    composable(
                        route = "media_share/{token}"
                    ) {
                        cn.evnevel.aitake.ui.media.SharedMediaScreen(navController = navController)
                    }
                    // 相册素材列表
                    composable(
                        route = "media/album/{albumId}/{name}"
                    ) {
                        // Unlike the "media/{mode}/{pageName}" route, the initial month/day and
                        // sort states are not passed here.
                        MediaListScreen(
                            navController = navController
                        )
                    }
                }
            }
        }
