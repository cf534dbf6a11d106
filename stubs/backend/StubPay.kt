// Stand-in for the backend's VIP billing, part of BackendStub: the VIP plans and the NORMAL/VIP
// limits (rog/user/vip-plans, vip-limits), which are data held here, the pay channels enabled for
// the app (pay/channel/get-enable-code-list) and the pay orders (pay/order/submit, pay/order/get).
// Written from PayApi.kt, RogApi.kt and their DTOs. No payment service stands behind it: every
// order stays unpaid; only a test's own call to markOrderPaid marks one paid, which makes its user
// VIP for the plan's days (StubUser.vipEndDate, read by profileOf).
// Interpretations where the API leaves a choice:
// - submit takes the plan's id as `id` and answers the order's id and status in pay_data (a map):
//   status -1 for a web payment (wap channels: payUrl is the cashier page), -2 for an app payment
//   (wx_app: the WeChat pay request as JSON in displayContent; alipay_app: orderInfo in pay_data).
//   The order keeps that status until it is paid (10).
package cn.evnevel.aitake.stubs.backend

import java.time.LocalDate

class StubPlan(val id: Long, val name: String, val planCode: String, val productType: Int, val productId: Long,
               val price: Double, val days: Long)

class StubOrder(val id: Long, val userId: Long, val plan: StubPlan, val channelCode: String, var status: Int)

class StubPayStore {
    val plans = listOf(
        StubPlan(1, "月度会员", "VIP_MONTH", 1, 101, 18.0, 31),
        StubPlan(2, "年度会员", "VIP_YEAR", 1, 102, 168.0, 366),
    )
    /** levelCode, moduleCode, moduleName, limitValue, limitUnit */
    val limits = listOf(
        listOf("NORMAL", "STORAGE", "存储空间", 10, "GB"), listOf("VIP", "STORAGE", "存储空间", 1024, "GB"),
        listOf("NORMAL", "ALBUM", "相册创建", 20, "个"), listOf("VIP", "ALBUM", "相册创建", 500, "个"),
        listOf("NORMAL", "SHARE", "分享数据", 10, "次"), listOf("VIP", "SHARE", "分享数据", 1000, "次"),
    )
    var channels: List<String> = listOf("wx_app", "alipay_wap")
    val orders = mutableListOf<StubOrder>()
}

private val BackendStub.payStore: StubPayStore
    get() = synchronized(this) { config.getOrPut("payStore") { StubPayStore() } as StubPayStore }

// ── test-facing ─────────────────────────────────────────────────────

/** The pay channel codes enabled for the app (a test may change them). */
var BackendStub.payChannels: List<String>
    get() = payStore.channels
    set(value) { payStore.channels = value }

fun BackendStub.ordersOf(userId: Long): List<StubOrder> = synchronized(this) { payStore.orders.filter { it.userId == userId } }

/** Marks an order paid and makes its user VIP for the plan's days (from the end of a running VIP). */
fun BackendStub.markOrderPaid(orderId: Long) = synchronized(this) {
    val order = payStore.orders.first { it.id == orderId }
    order.status = 10
    val user = users.getValue(order.userId)
    val from = user.vipEndDate?.let(LocalDate::parse)?.takeIf { it >= LocalDate.now() } ?: LocalDate.now()
    user.vipEndDate = from.plusDays(order.plan.days).toString()
}

// ── endpoints ───────────────────────────────────────────────────────

internal fun BackendStub.payEndpoints() {
    route("GET", "rog/user/vip-plans") {
        payStore.plans.map {
            mapOf("id" to it.id, "name" to it.name, "planCode" to it.planCode, "productType" to it.productType,
                "productId" to it.productId, "regularProductPriceFormat" to "¥%.0f".format(it.price))
        }
    }
    route("GET", "rog/user/vip-limits") {
        payStore.limits.map { (level, code, name, value, unit) ->
            mapOf("levelCode" to level, "moduleCode" to code, "moduleName" to name, "limitValue" to value,
                "limitUnit" to unit, "description" to null)
        }
    }
    route("GET", "pay/channel/get-enable-code-list") { payStore.channels }
    route("POST", "pay/order/submit") { call ->
        val user = call.user
        val body = call.json()
        val plan = payStore.plans.firstOrNull { it.id == body.get("id")?.asLong } ?: throw StubError(400, "会员套餐不存在")
        val channel = body.get("channelCode")?.asString.orEmpty()
        if (channel !in payStore.channels) throw StubError(400, "支付渠道未开启")
        val order = StubOrder(newId(), user.id, plan, channel, if (channel.endsWith("_app")) -2 else -1)
        payStore.orders += order
        val payData = mutableMapOf<String, Any?>("id" to order.id, "status" to order.status)
        var displayContent: String? = null
        var payUrl: String? = null
        when (channel) {
            "wx_app" -> displayContent = gson.toJson(mapOf("appId" to "stub-wx-app", "partnerId" to "stub-partner",
                "prepayId" to "prepay-${order.id}", "nonceStr" to "n${order.id}", "timestamp" to "${System.currentTimeMillis() / 1000}",
                "package" to "Sign=WXPay", "sign" to "stub-sign-${order.id}"))
            "alipay_app" -> payData["orderInfo"] = "out_trade_no=${order.id}&subject=${plan.name}&total_amount=${plan.price}"
            else -> payUrl = "${baseUrl}pay/cashier/${order.id}"
        }
        mapOf("displayMode" to if (payUrl != null) "url" else "app", "displayContent" to displayContent,
            "pay_data" to payData, "payUrl" to payUrl)
    }
    route("GET", "pay/order/get") { call ->
        val user = call.user
        val order = payStore.orders.firstOrNull { it.id == call.qLong("id") && it.userId == user.id } ?: throw StubError(404, "订单不存在")
        mapOf("id" to order.id, "status" to order.status, "payChannelCode" to order.channelCode,
            "subject" to order.plan.name, "price" to order.plan.price)
    }
}
