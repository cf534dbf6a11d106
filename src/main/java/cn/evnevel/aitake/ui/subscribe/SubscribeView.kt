/*
 * Shows the membership purchase screen. On first composition it loads the limit comparison, the
 * plans and the enabled payment channels, then lets the user pick a plan, choose a payment method
 * in a dialog and submit an order. The status inside the submit response's payData picks the
 * route: a web payment page through onNavigateToPayWeb, the Alipay or WeChat app through
 * PayHelper, or a snackbar for cancelled, paid, failed or timed-out orders. The private helpers
 * turn the loosely typed payData, which may be a string or a map, into an order id, a web URL
 * carrying redirect_url, Alipay order info or a WeChat PayReq. All screen state is remembered
 * inside SubscribeView, and the loading flag drives the dimmed overlay drawn at the end.
 */
package cn.evnevel.aitake.ui.subscribe

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.data.model.PayOrderSubmitRequest
import cn.evnevel.aitake.data.model.PayOrderSubmitResponse
import cn.evnevel.aitake.data.model.VipLimitDto
import cn.evnevel.aitake.data.model.VipPlanDto
import cn.evnevel.aitake.ui.login.PolicyWebView
import cn.evnevel.aitake.ui.theme.aitakeLine
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeSectionBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.loginPrimary

import com.tencent.mm.opensdk.modelpay.PayReq

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.net.URLEncoder

private val MODULE_CODE_NAMES = mapOf(
    "SHARE" to "分享数据",
    "ALBUM" to "相册创建",
    "STORAGE" to "存储空间",
    "NOTE" to "笔记创建",
    "TASK" to "任务创建",
    "DAY_AI_ASSISTANT_COUNT" to "AI对话"
)

/**
 * Accepts the id as a bare number, a numeric string, or a map whose "id" entry is one of those.
 * Anything else gives null, including a non-numeric string such as "abc". A fractional number is
 * truncated by toLong, so 12.7 becomes 12.
 */
private fun extractOrderId(data: Any?): Long? {
    return when (data) {
        is Number -> data.toLong()
        is String -> data.toLongOrNull()
        is Map<*, *> -> when (val id = data["id"]) {
            is Number -> id.toLong()
            is String -> id.toLongOrNull()
            else -> null
        }
        else -> null
    }
}

// Prefers a direct web link, then looks for one inside payData.
private fun extractPayUrl(response: PayOrderSubmitResponse, fallbackRedirect: String): String? {
    val directUrl = response.payUrl ?: response.displayContent
    // Only a prefix test on "http" is made, so both http and https links pass.
    if (!directUrl.isNullOrBlank() && directUrl.startsWith("http")) {
        return appendRedirectUrlIfNeeded(directUrl, fallbackRedirect)
    }
    // A string payData must itself be the link. In a map, h5_url is tried first and pay_url
    // second. The safe cast skips a non-string value, so a numeric h5_url lets pay_url be used.
    return when (val payData = response.payData) {
        is String -> if (payData.startsWith("http")) appendRedirectUrlIfNeeded(payData, fallbackRedirect) else null
        is Map<*, *> -> {
            val url = payData["h5_url"] as? String ?: payData["pay_url"] as? String
            if (!url.isNullOrBlank() && url.startsWith("http")) appendRedirectUrlIfNeeded(url, fallbackRedirect) else null
        }
        else -> null
    }
}

/**
 * No format check is made here: the first string found is returned. A string payData is used
 * whole. In a map the keys orderInfo, pay_data and payData are tried in that order. displayContent
 * is used only when none of these yields a string, so a blank string from payData still wins over
 * it, and the caller then reports missing parameters.
 */
private fun extractAlipayOrderInfo(response: PayOrderSubmitResponse): String? {
    val orderInfo = when (val payData = response.payData) {
        is String -> payData
        is Map<*, *> -> payData["orderInfo"] as? String ?: payData["pay_data"] as? String ?: payData["payData"] as? String
        else -> null
    }
    return orderInfo ?: response.displayContent
}

// Returns null unless every field the WeChat SDK needs is present.
private fun buildWeChatPayReq(response: PayOrderSubmitResponse): PayReq? {
    // Unlike the Alipay path, displayContent is tried first here and payData only when
    // displayContent is null. A map payData contributes its own displayContent key. The chosen
    // text is parsed as a JSON object below.
    val displayContent = response.displayContent ?: when (val payData = response.payData) {
        is String -> payData
        is Map<*, *> -> payData["displayContent"] as? String
        else -> null
    }
    // Missing or blank content returns null before parsing, which makes the caller show its
    // missing-parameter snackbar.
    if (displayContent.isNullOrBlank()) {
        return null
    }
    return try {
        // JSONObject throws on text that is not a JSON object, and the catch below turns that into
        // null.
        val json = JSONObject(displayContent)
        PayReq().apply {
            // appId falls back to a fixed value when the key is absent, and it is not part of the
            // required-field check below.
            appId = json.optString("appId", "YOUR_WECHAT_APP_ID")
            partnerId = json.optString("partnerId")
            prepayId = json.optString("prepayId")
            // The alternative spelling counts only when the first key is absent, because optString
            // returns its fallback then. The inner optString gives "" when neither key exists. For
            // example, {"noncestr":"abc"} yields nonceStr = "abc".
            nonceStr = json.optString("nonceStr", json.optString("noncestr"))
            timeStamp = json.optString("timestamp", json.optString("timeStamp"))
            // packageValue, like appId, is filled but not required by the takeIf check.
            packageValue = json.optString("packageValue", json.optString("package"))
            sign = json.optString("sign")
        }.takeIf {
            // A blank value in any of these five fields makes the whole request null, so an
            // incomplete PayReq never reaches PayHelper.
            it.prepayId.isNotBlank() &&
                it.partnerId.isNotBlank() &&
                it.nonceStr.isNotBlank() &&
                it.timeStamp.isNotBlank() &&
                it.sign.isNotBlank()
        }
    } catch (_: Exception) {
        // Any exception raised while parsing or filling the request ends as null, which the caller
        // treats like missing content.
        null
    }
}

/**
 * A string that already contains redirect_url= anywhere is returned unchanged. Otherwise the
 * redirect is form-encoded as UTF-8 and appended after ? or &, depending on whether a query
 * exists. For example, url "p?x=1" with redirect "r?id=5" gives "p?x=1&redirect_url=r%3Fid%3D5".
 */
private fun appendRedirectUrlIfNeeded(url: String, redirectUrl: String): String {
    return if (url.contains("redirect_url=")) {
        url
    } else {
        val separator = if (url.contains("?")) "&" else "?"
        "$url${separator}redirect_url=${URLEncoder.encode(redirectUrl, "UTF-8")}"
    }
}

/**
 * Builds one row per module code, with the columns module name, NORMAL limit and VIP limit. Items
 * with a null or blank moduleCode are grouped under a blank key and dropped. Within a group, the
 * first entry of each level wins, levels match ignoring case, and any other level code is ignored.
 * The name comes only from the NORMAL entry, so a VIP-only module shows "-" as its name. Rows are
 * sorted by the name string.
 */
private fun buildVipLimitCompareList(items: List<VipLimitDto>): List<Triple<String, String, String>> {
    return items
        .groupBy { it.moduleCode.orEmpty() }
        .mapNotNull { (moduleCode, group) ->
            if (moduleCode.isBlank()) {
                return@mapNotNull null
            }
            val normal = group.firstOrNull { it.levelCode.equals("NORMAL", ignoreCase = true) }
            val vip = group.firstOrNull { it.levelCode.equals("VIP", ignoreCase = true) }
            val moduleName = normal?.moduleName ?: "-"
            // Example: a group whose NORMAL entry has limitValue 1 and unit "GB", and whose VIP
            // entry has 100 and "GB", becomes (its NORMAL moduleName, "1GB", "100GB"). A missing
            // level shows "-".
            Triple(moduleName, formatLimitValue(normal) ?: "-", formatLimitValue(vip) ?: "-")
        }
        .sortedBy { it.first }
}

/**
 * Returns null for a missing entry or a missing limitValue, which the caller replaces with "-". A
 * null or blank unit adds nothing, so value 5 with unit " " gives "5".
 */
private fun formatLimitValue(item: VipLimitDto?): String? {
    if (item == null) {
        return null
    }
    val value = item.limitValue ?: return null
    val unit = item.limitUnit?.takeIf { it.isNotBlank() }.orEmpty()
    return "$value$unit"
}

/**
 * onNavigateToPayWeb receives the payment URL, which already carries redirect_url, together with
 * the same unencoded redirect string.
 */
@Composable
fun SubscribeView(
    onBack: () -> Unit,
    onNavigateToPayWeb: (payData: String, redirectUrl: String) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // These values survive recomposition only while the view stays in the composition. Leaving and
    // re-entering the screen starts from empty lists and reloads.
    var vipPlans by remember { mutableStateOf<List<VipPlanDto>>(emptyList()) }
    // Plan cards compare against this selection by id, not by object identity.
    var selectedPlan by remember { mutableStateOf<VipPlanDto?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Holds at most one WeChat entry and one Alipay entry, built from the channel codes below.
    var payMethods by remember { mutableStateOf<List<PayMethod>>(emptyList()) }
    var selectedPayMethod by remember { mutableStateOf<PayMethod?>(null) }
    var showPayDialog by remember { mutableStateOf(false) }
    // When true, the agreement page replaces the whole screen through the early return below.
    var showMemberAgreement by remember { mutableStateOf(false) }
    var privilegeCompareList by remember { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }

    // Keyed on Unit, so it runs once when the view enters the composition. The three requests run
    // one after another. An exception in any of them skips the rest, shows one generic snackbar,
    // and finally clears loading.
    LaunchedEffect(Unit) {
        loading = true
        try {
            val limitsResponse = ApiClient.rogApi.getVipLimits()
            // Limits are optional: a failed or empty response leaves the comparison table empty
            // and shows no message.
            if (limitsResponse.isSuccess && !limitsResponse.data.isNullOrEmpty()) {
                privilegeCompareList = buildVipLimitCompareList(limitsResponse.data ?: emptyList())
            }
            val plansResponse = ApiClient.rogApi.getVipPlans()
            // An empty plan list is handled like a failure and reported with the server message or
            // a default text. Otherwise the first plan is preselected.
            if (plansResponse.isSuccess && !plansResponse.data.isNullOrEmpty()) {
                vipPlans = plansResponse.data ?: emptyList()
                selectedPlan = vipPlans.firstOrNull()
            } else {
                snackbarHostState.showSnackbar(plansResponse.msg ?: "获取会员套餐失败")
            }
            val payChannelResponse = ApiClient.payApi.getEnableChannelCodeList(10)
            if (payChannelResponse.isSuccess) {
                val channelCodes = payChannelResponse.data ?: emptyList()
                // For each provider the app channel wins over the wap one. With codes [wx_wap,
                // wx_app, alipay_wap], WeChat uses wx_app and Alipay uses alipay_wap.
                val wxChannel = when {
                    "wx_app" in channelCodes -> "wx_app"
                    "wx_wap" in channelCodes -> "wx_wap"
                    else -> null
                }
                val aliChannel = when {
                    "alipay_app" in channelCodes -> "alipay_app"
                    "alipay_wap" in channelCodes -> "alipay_wap"
                    else -> null
                }
                // WeChat is added before Alipay, so firstOrNull preselects WeChat whenever both
                // are enabled.
                payMethods = buildList {
                    wxChannel?.let { add(PayMethod(title = "微信支付", channelCode = it, key = "wechat")) }
                    aliChannel?.let { add(PayMethod(title = "支付宝支付", channelCode = it, key = "alipay")) }
                }
                selectedPayMethod = payMethods.firstOrNull()
            } else {
                snackbarHostState.showSnackbar(payChannelResponse.msg ?: "获取支付方式失败")
            }
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("加载失败，请稍后重试")
        } finally {
            loading = false
        }
    }

    // While the agreement is open the function returns here, so the dialog, the Scaffold and the
    // loading overlay are not drawn. Its back action only clears the flag.
    if (showMemberAgreement) {
        PolicyWebView(
            title = "会员服务协议",
            url = "https://vendor.example/static/html/vip_agreement.html",
            onBack = { showMemberAgreement = false }
        )
        return
    }

    if (showPayDialog) {
        AlertDialog(
            onDismissRequest = { showPayDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val plan = selectedPlan ?: return@TextButton
                        val method = selectedPayMethod ?: run {
                            // With no method selected, the dialog stays open and only this message
                            // appears. A null plan on the line above returns without any message.
                            coroutineScope.launch { snackbarHostState.showSnackbar("当前套餐暂不支持该支付方式") }
                            return@TextButton
                        }
                        showPayDialog = false
                        coroutineScope.launch {
                            // loading is set inside the coroutine, after the dialog has closed,
                            // and the finally block clears it for every outcome, exceptions
                            // included.
                            loading = true
                            try {
                                // A plan without an id ends the coroutine before any request, and
                                // finally still resets loading. returnUrl is sent as null; the
                                // redirect is attached to the payment URL or passed to PayHelper
                                // instead.
                                val response = ApiClient.payApi.submitOrder(
                                    body = PayOrderSubmitRequest(
                                        id = plan.id ?: return@launch,
                                        channelCode = method.channelCode,
                                        returnUrl = null
                                    )
                                )
                                val data = response.data
                                // Success needs both the success flag and a non-null body; any
                                // other case falls to the server message below.
                                if (response.isSuccess && data != null) {
                                    // The order's id and status come in payData, as a map.
                                    val payData = data.payData as? Map<*, *>
                                    // The same redirect string goes into the web URL, to
                                    // onNavigateToPayWeb and to the Alipay call. With payData
                                    // {"id": 42} it ends in order_id=42.
                                    val redirectUrl = "aitakeapp://sub/back?order_id=${extractOrderId(data.payData)}"
                                    // status is read only from a map payData, and only when it is
                                    // a number. A string payData, a missing key or a string status
                                    // gives null and falls to the else branch. A decoded -2.0
                                    // becomes -2 through toInt.
                                    when ((payData?.get("status") as? Number)?.toInt()) {
                                        0 -> {
                                            snackbarHostState.showSnackbar("订单已取消，请重新下单")
                                        }
                                        -1 -> {
                                            // Status -1 is handled as a web payment: a usable http
                                            // link is opened through onNavigateToPayWeb.
                                            val payUrl = extractPayUrl(data, redirectUrl)
                                            if (!payUrl.isNullOrBlank()) {
                                                onNavigateToPayWeb(payUrl, redirectUrl)
                                            } else {
                                                snackbarHostState.showSnackbar("支付参数缺失，请稍后重试")
                                            }
                                        }
                                        -2 -> {
                                            // Status -2 is handled in-app, chosen by the key of
                                            // the picked method rather than by its channel code,
                                            // so a wap channel of a provider also takes this path.
                                            when (method.key) {
                                                "alipay" -> {
                                                    val orderInfo = extractAlipayOrderInfo(data)
                                                    if (!orderInfo.isNullOrBlank()) {
                                                        // onFailure's lambda can call the suspending
                                                        // showSnackbar because that function is inline. No
                                                        // success message is shown on this path.
                                                        PayHelper.payWithAlipay(
                                                            context,
                                                            orderInfo,
                                                            redirectUrl
                                                        ).onFailure { error ->
                                                            snackbarHostState.showSnackbar(
                                                                error.message ?: "支付失败"
                                                            )
                                                        }
                                                    } else {
                                                        snackbarHostState.showSnackbar("支付参数缺失，请稍后重试")
                                                    }
                                                }
                                                "wechat" -> {
                                                    val req = buildWeChatPayReq(data)
                                                    if (req != null) {
                                                        // A successful Result here shows the completed
                                                        // message as soon as payWithWeChat returns.
                                                        val payResult = PayHelper.payWithWeChat(context, req)
                                                        if (payResult.isSuccess) {
                                                            snackbarHostState.showSnackbar("支付完成")
                                                        } else {
                                                            snackbarHostState.showSnackbar(
                                                                payResult.exceptionOrNull()?.message
                                                                    ?: "支付失败"
                                                            )
                                                        }
                                                    } else {
                                                        snackbarHostState.showSnackbar("支付参数缺失，请稍后重试")
                                                    }
                                                }
                                                else -> snackbarHostState.showSnackbar("支付方式暂不支持，请切换后重试")
                                            }
                                        }
                                        // Statuses 10, 20 and 60 only report a final state; no
                                        // payment screen is opened for them.
                                        10 -> {
                                            snackbarHostState.showSnackbar("支付完成")
                                        }
                                        20 -> {
                                            snackbarHostState.showSnackbar("支付失败，请稍后重试")
                                        }
                                        60 -> {
                                            snackbarHostState.showSnackbar("支付超时，请重新下单")
                                        }
                                        else -> {
                                            // Any other status, including a missing one, still
                                            // opens a web link if extractPayUrl can find one.
                                            val payUrl = extractPayUrl(data, redirectUrl)
                                            if (!payUrl.isNullOrBlank()) {
                                                onNavigateToPayWeb(payUrl, redirectUrl)
                                            } else {
                                                snackbarHostState.showSnackbar("暂不支持应用内支付，请稍后重试")
                                            }
                                        }
                                    }
                                } else {
                                    snackbarHostState.showSnackbar(response.msg ?: "下单失败")
                                }
                            } catch (e: Exception) {
                                // Any exception thrown by the request or by the branches above is
                                // reported with this one message.
                                snackbarHostState.showSnackbar("网络异常，请稍后重试")
                            } finally {
                                loading = false
                            }
                        }
                    }
                ) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPayDialog = false }) { Text("取消") }
            },
            title = { Text("购买会员") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The buy button does not open this dialog when the list is empty, so this
                    // text only shows if the list empties while the dialog is open.
                    if (payMethods.isEmpty()) {
                        Text("暂不支持该支付方式", color = aitakeTextSecondary)
                    } else {
                        payMethods.forEach { method ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selectedPayMethod = method }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The row and the radio button set the same method, and the match
                                // is made by channelCode, so tapping anywhere on the row selects
                                // it.
                                RadioButton(
                                    selected = selectedPayMethod?.channelCode == method.channelCode,
                                    onClick = { selectedPayMethod = method }
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(method.title, color = aitakeTextPrimary)
                            }
                        }
                    }
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("升级会员") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = aitakeSectionBg)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(aitakePageBg)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text("升级会员", color = aitakeTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(6.dp))
            Text("更大空间与更多权限", color = aitakeTextSecondary, fontSize = 13.sp)
            Spacer(modifier = Modifier.height(16.dp))

            // Each card selects its plan on tap and is highlighted with tinted fill and border
            // when its id equals the selected plan's id.
            vipPlans.forEach { plan ->
                val selected = selectedPlan?.id == plan.id
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable { selectedPlan = plan },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) loginPrimary.copy(alpha = 0.08f) else aitakeSectionBg,
                    border = BorderStroke(1.dp, if (selected) loginPrimary else aitakeLine)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(plan.name ?: "VIP会员", color = aitakeTextPrimary, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(4.dp))
                        // A missing formatted price leaves an empty second line.
                        Text(plan.regularProductPriceFormat ?: "", color = aitakeTextSecondary)
                    }
                }
            }
            Spacer(modifier = Modifier.height(18.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = aitakeSectionBg)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("会员权益对比", color = aitakeTextPrimary, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text("模块", modifier = Modifier.weight(1f), color = aitakeTextSecondary, fontSize = 12.sp)
                        Text("基础会员", modifier = Modifier.weight(1f), color = aitakeTextSecondary, fontSize = 12.sp)
                        Text("VIP会员", modifier = Modifier.weight(1f), color = aitakeTextSecondary, fontSize = 12.sp)
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // Each Triple destructures into module name, NORMAL limit and VIP limit, in
                    // the order of the header row above.
                    privilegeCompareList.forEach { (module, base, vip) ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(module, modifier = Modifier.weight(1f), color = aitakeTextPrimary, fontSize = 12.sp)
                            Text(base, modifier = Modifier.weight(1f), color = aitakeTextPrimary, fontSize = 12.sp)
                            Text(vip, modifier = Modifier.weight(1f), color = aitakeTextPrimary, fontSize = 12.sp)
                        }
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = aitakeLine)
                    }
                }
            }
            Spacer(modifier = Modifier.height(20.dp))

            // Tapping sets showMemberAgreement, so the next composition returns early with the
            // agreement page.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showMemberAgreement = true },
                shape = RoundedCornerShape(12.dp),
                color = loginPrimary.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, loginPrimary.copy(alpha = 0.5f))
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("购买前请阅读", color = aitakeTextSecondary, fontSize = 12.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("《会员服务协议》", color = loginPrimary, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Plan and methods are checked before the dialog opens. Each failed check shows a
            // message and leaves the dialog closed.
            Button(
                onClick = {
                    val plan = selectedPlan
                    if (plan == null) {
                        coroutineScope.launch { snackbarHostState.showSnackbar("请选择一个会员套餐") }
                        return@Button
                    }
                    if (payMethods.isEmpty()) {
                        coroutineScope.launch { snackbarHostState.showSnackbar("当前套餐暂不支持该支付方式") }
                        return@Button
                    }
                    showPayDialog = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = loginPrimary)
            ) {
                Text("立即开通", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color.White)
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // Shown while the initial load or an order submission holds loading. It is emitted after the
    // Scaffold, and its translucent black background dims the page behind the spinner.
    if (loading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = loginPrimary)
        }
    }
}
