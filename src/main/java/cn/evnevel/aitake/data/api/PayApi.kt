package cn.evnevel.aitake.data.api

import cn.evnevel.aitake.data.model.CommonResult
import cn.evnevel.aitake.data.model.PayOrderDto
import cn.evnevel.aitake.data.model.PayOrderSubmitRequest
import cn.evnevel.aitake.data.model.PayOrderSubmitResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 支付相关 API。
 */
interface PayApi {

    /**
     * 已开通的支付渠道 code 列表。
     */
    @GET("/app-api/pay/channel/get-enable-code-list")
    suspend fun getEnableChannelCodeList(
        @Query("appId") appId: Int,
    ): CommonResult<List<String>>

    /** 提交支付订单。 */
    @POST("/app-api/pay/order/submit")
    @Headers("Content-Type: application/json")
    suspend fun submitOrder(
        @Body body: PayOrderSubmitRequest,
    ): CommonResult<PayOrderSubmitResponse>

    /** 查询单个订单。 */
    @GET("/app-api/pay/order/get")
    suspend fun getOrder(
        @Query("id") id: String,
    ): CommonResult<PayOrderDto>
}
