package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.media.MediaListMode
import cn.evnevel.aitake.ui.media.MediaListView
import cn.evnevel.aitake.ui.media.MediaListViewModel

/**
 * 标签照片列表页路由壳：
 * 把路由参数喂给 MediaListViewModel，渲染逻辑全部在 [MediaListView]。
 */
internal class TagMediaRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing or non-numeric tagId becomes null rather than failing.
        val tagId = backStackEntry.arguments?.getString("tagId")?.toIntOrNull()
        val tagName = backStackEntry.arguments?.getString("tagName") ?: "标签"
        // Remembered without a key, so one view model is kept across recompositions of this entry.
        // The tag becomes the list's tag filter once, when the view model is made.
        val viewModel = remember { MediaListViewModel().apply { this.tagId = tagId; applyInitialFilter() } }
        // 每次重组都重新写入标签与模式
        viewModel.tagId = tagId
        // This page always lists in ALL mode; the tag is what narrows the results.
        viewModel.mode = MediaListMode.ALL

        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onItemClick = remember { { _: HomeMediaItem, _: List<HomeMediaItem> -> } }

        MediaListView(
            title = tagName,
            viewModel = viewModel,
            onBack = onBack,
            onItemClick = onItemClick
        )
    }
}
