/*
 * Shows the payment web page for a route that carries a url and an orderId. It reads both
 * arguments from the back stack entry and passes them to PayWebView along with two callbacks.
 * Dismissing pops this entry, and finishing payment navigates to the pay_result route for the same
 * order.
 */
package cn.evnevel.aitake.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.evnevel.aitake.ui.pay.PayWebView

internal class PayWebRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
                    // Missing arguments become empty strings rather than failing. Navigation has
                    // already decoded the url argument once, as SubscribeRoute encoded it.
                    val url = backStackEntry.arguments?.getString("url") ?: ""
                    val orderId = backStackEntry.arguments?.getString("orderId") ?: ""
                    val onDismiss: () -> Unit = remember(navController) {
                        { navController.popBackStack() }
                    }
                    // Keyed on orderId so the callback always targets the current order. An empty
                    // orderId produces the route "pay_result/".
                    val onPaymentFinished = remember(navController, orderId) {
                        {
                            navController.navigate("pay_result/$orderId")
                        }
                    }
                    PayWebView(
                        url = url,
                        onDismiss = onDismiss,
                        onPaymentFinished = onPaymentFinished
                    )
    }
}
