// Stand-in for Alipay's payment SDK (com.alipay.sdk's PayTask.payV2), which cannot run here: under
// Robolectric its calls to Alipay's servers fail and it answers "系统繁忙". Like the real SDK it
// takes the order string and answers with resultStatus and memo; it makes no payment, so every
// order stays unpaid (resultStatus 6001, the payment was left unfinished).
package cn.evnevel.aitake.stubs.alipay

object AlipaySdk {

    fun pay(orderInfo: String): Map<String, String> =
        mapOf("resultStatus" to "6001", "result" to "", "memo" to "支付未完成")
}
