package cn.evnevel.aitake.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.evnevel.aitake.ui.subscribe.SubscribeView

class SubscribeRoute(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // A blank payUrl skips the web page and opens the result page for orderNo directly.
        // Otherwise payUrl is encoded so its own ?, & and = cannot split the outer query.
        // SubscribeView hands over the return address; its order_id is the order number.
        val onPay = remember(navController) {
            { payUrl: String, redirectUrl: String ->
                val orderNo = Uri.parse(redirectUrl).getQueryParameter("order_id")
                if (payUrl.isBlank()) navController.navigate("pay_result/$orderNo")
                else navController.navigate("pay_web?url=${Uri.encode(payUrl)}&orderId=$orderNo")
            }
        }
        SubscribeView(onBack, onPay)
    }
}
