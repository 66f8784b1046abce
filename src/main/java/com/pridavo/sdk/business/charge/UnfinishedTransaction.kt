/*
 * Represents an order the server lists as unfinished, keyed only by order number and product id,
 * with filtering off and no platform name.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.SdkCore

internal open class UnfinishedTransaction(
    _orderSn: String,
    _productId: String
) : PlatformTransaction(false) {
    private val orderSn: String = _orderSn
    private val productId: String = _productId

    init {
        // Starting at 1 marks the transaction succeeded, so hasNewerCache returns false and
        // complete stores no version.
        status.value = 1
    }

    override fun getProductId() = productId
    override fun getOrderId(): String = orderSn
    override fun getOrderSn(): String = orderSn
    override fun getBaseUrl(): String = SdkCore.appConfig.channel
    override fun getPlatformName(): String? = null

    override fun buildParams(products: ChargeCache): Map<String, Any?> = emptyMap()

    /**
     * The result carries the current status, which stays 1 unless changed elsewhere.
     */
    open fun buildRequest(uid: String): ChargeVerifier.ChargeResult = ChargeVerifier.ChargeResult(
        uid,
        SdkCore.appConfig.optionTwo,
        2,
        null,
        orderSn,
        status.value,
        null,
        true,
        "",
        null
    )

    override fun onComplete() {}
}
