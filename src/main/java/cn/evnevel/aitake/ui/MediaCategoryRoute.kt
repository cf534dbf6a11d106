package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.media.MediaListMode
import cn.evnevel.aitake.ui.media.MediaListView
import cn.evnevel.aitake.ui.media.MediaListViewModel

/**
 * "全部照片"页路由壳：把路由参数 mode 喂给 MediaListViewModel，
 * 同时处理 history/all 两种 mode 下的初始日期/排序透传，
 * 渲染逻辑全部在 [MediaListView]。
 * 注：viewModel 以 mode 为 key，mode 变化时重建。
 */
internal class MediaCategoryRoute(
    private val initialSortForAllState: MutableState<Pair<String, String>?>,
    private val initialHistoryMonthDayState: MutableState<Pair<Int, Int>?>,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val mode = backStackEntry.arguments?.getString("mode") ?: "all"
        val pageName = backStackEntry.arguments?.getString("pageName") ?: "全部照片"
        // Keyed on mode, so a different mode gets a fresh view model. It is kept with this page's
        // entry, so after a rotation or a return it still holds the day that was applied and
        // cleared below. Modes other than starred and private, including "history", list in ALL mode.
        val viewModel = viewModel(key = mode) {
            MediaListViewModel().apply {
                this.mode = when (mode) {
                    "recent" -> MediaListMode.ALL
                    "starred" -> MediaListMode.STARRED
                    "private" -> MediaListMode.PRIVATE
                    else -> MediaListMode.ALL
                }
                // "recent" differs from "all" only by this createTime-descending sort, set as both
                // the initial and the current sort.
                if (mode == "recent") {
                    initialSortField = "createTime"
                    initialSortOrder = "desc"
                    sortField = "createTime"
                    sortOrder = "desc"
                }
            }
        }

        val initialSortForAll = initialSortForAllState.value
        val initialHistoryMonthDay = initialHistoryMonthDayState.value
        // The keys carry the pending values, so posting a new sort or month/day reruns this
        // effect.
        LaunchedEffect(mode, initialSortForAll, initialHistoryMonthDay) {
            val (initM, initD) = initialHistoryMonthDayState.value ?: (null to null)
            val initSort = initialSortForAllState.value
            // The history filter needs a month; the day may stay null.
            if (mode == "history" && initM != null) {
                viewModel.initialMonth = initM
                viewModel.initialDay = initD
                viewModel.applyInitialFilter()
                // Each pending value is cleared once applied, so a later rerun does not reapply
                // it.
                initialHistoryMonthDayState.value = null
                viewModel.loadMedia(refresh = true)
            } else if (mode == "all" && initSort != null) {
                val (initField, initOrder) = initSort
                viewModel.initialSortField = initField
                viewModel.initialSortOrder = initOrder
                viewModel.sortField = initField
                viewModel.sortOrder = initOrder
                // Clearing to null reruns the effect, but that run matches neither branch, so the
                // list is reloaded only once.
                initialSortForAllState.value = null
                viewModel.loadMedia(refresh = true)
            }
        }

        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onItemClick = remember { { _: HomeMediaItem, _: List<HomeMediaItem> -> } }

        MediaListView(
            title = pageName,
            viewModel = viewModel,
            onBack = onBack,
            onItemClick = onItemClick
        )
    }
}
