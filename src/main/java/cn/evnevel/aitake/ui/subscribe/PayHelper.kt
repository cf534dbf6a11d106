/*
 * Hands a payment off to the WeChat or Alipay SDK and wraps the outcome in a Result. WeChat
 * success means only that the request was sent; Alipay success means the returned status was 9000.
 */
package cn.evnevel.aitake.ui.subscribe

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 调起微信支付、支付宝支付
 */
object PayHelper {

    /** 微信支付：未安装微信或调起失败时返回失败 */
    fun payWithWeChat(context: Context, req: PayReq): Result<Unit> {
        val api = WXAPIFactory.createWXAPI(context, req.appId, true)
        // The installed check runs before registerApp, so nothing is registered when WeChat is
        // missing.
        if (!api.isWXAppInstalled) return Result.failure(IllegalStateException("未安装微信，请安装后重试"))
        api.registerApp(req.appId)
        return if (api.sendReq(req)) Result.success(Unit) else Result.failure(IllegalStateException("调起微信支付失败"))
    }

    /** 支付宝支付：resultStatus 为 9000 时成功，其余返回失败及其说明 */
    suspend fun payWithAlipay(context: Context, orderInfo: String, redirectUrl: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // payV2 blocks until the payment UI returns, hence the IO dispatcher. The context must
            // be an Activity or the cast throws.
            val result = PayTask(context as Activity).payV2(orderInfo, true)
            if (result["resultStatus"] == "9000") Result.success(Unit)
            else Result.failure(IllegalStateException(result["memo"]?.takeIf { it.isNotBlank() } ?: "支付未完成"))
        }
}
