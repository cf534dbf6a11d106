/*
 * Shows the duplicate-cleanup page by handing a remembered DuplicateCleanViewModel and a pop-back
 * action to DuplicateCleanView.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.evnevel.aitake.ui.duplicate.DuplicateCleanView
import cn.evnevel.aitake.ui.duplicate.DuplicateCleanViewModel

/**
 * 重复项清理页路由壳：
 * 构造 DuplicateCleanViewModel 与返回动作，把渲染完全委托给 [DuplicateCleanView]，
 * 本路由不含任何业务 UI。
 */
internal class DuplicateCleanRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembered without a key, so a fresh view model is made whenever this entry leaves and
        // re-enters composition.
        val viewModel = remember { DuplicateCleanViewModel() }
        // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }

        DuplicateCleanView(viewModel = viewModel, onBack = onBack)
    }
}
