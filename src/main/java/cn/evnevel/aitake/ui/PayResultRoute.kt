/*
 * Reads orderId from the route and passes it, with an action that returns to the Profile tab, to
 * PayResultView.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.evnevel.aitake.ui.pay.PayResultView

/**
 * 支付结果页路由壳：取路由参数 orderId、构造返回动作（返回"我的"tab），
 * 渲染逻辑全部在 [PayResultView]。
 */
internal class PayResultRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing orderId arrives as an empty string rather than null.
        val orderId = backStackEntry.arguments?.getString("orderId").orEmpty()
        // Pops every entry above the Profile tab route but keeps that route itself; the Unit
        // discards the Boolean result.
        val onBack = remember(navController) {
            { navController.popBackStack(TabScreen.Profile.route, false); Unit }
        }
        PayResultView(orderId = orderId, onBack = onBack)
    }
}
