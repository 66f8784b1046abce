/*
 * Runs a charge in steps: an optional product lookup, a server order request, and the hand-off of
 * the ready order to the manager's dispatcher. charge looks up the product through fetchProduct
 * when the options name one. chargeWithProduct then decides whether an order is needed; if it is,
 * it registers a bus listener and posts the request, and onOrderResponse parses the reply and
 * sends it to that listener as OrderData or null. onOrderFetched loads the order's own product
 * when it differs, saves the product type and calls onOrderReady. Every failure ends in a Charge
 * callback with ret 0 and a ResultCode.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_ChargeOptions
import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.EventType
import com.pridavo.sdk.business.NameHash
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.decryptToString
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.toStardustException
import kotlinx.serialization.json.JsonObject

/**
 * Holds no state of its own. All steps share the ChargeManager passed in: its dispatcher builds
 * pay params and takes ready orders, its productStore keeps the product type, and its
 * requestProductLocales answers product lookups.
 */
internal class ChargeOrderHandler(val manager: ChargeManager) {

    /**
     * The step callbacks live here and take the handler as an argument, so the lambdas registered
     * on the bus only forward to them.
     */
    companion object {
        private val logger = ClassLogger(ChargeOrderHandler::class)

        private fun logNoProduct(productId: String): String =
            "getProductLocale,no product=$productId"

        private fun logRequestOrderFail(): String =
            "requestOrder,fail"

        private fun logRequestOrderNullProduct(): String =
            "requestOrder,product null && gameProductId empty"

        private fun logNoProducts(productId: String): String =
            "getProductLocale,no products=$productId"

        private fun logChargeStart(): String =
            "HandlerCharge start"

        // Status passed to the callback: 0 = no product list, 1 = product found, 2 = product missing from the list
        private fun onProductFetched(
            productId: String,
            callback: (Int, PlatformProduct?) -> Unit,
            type: Int,
            data: Map<*, *>?,
            hub: EventHandlerContext
        ) {
            val product: PlatformProduct?
            val status: Int
            if (data == null) {
                logger.debug { logNoProducts(productId) }
                product = null
                status = 0
            } else {
                // The answer map is keyed by product id, and the value found is handed on as it
                // stands.
                product = data[productId] as PlatformProduct?
                if (product == null) {
                    logger.debug { logNoProduct(productId) }
                    status = 2
                } else {
                    status = 1
                }
            }
            // Called once per lookup, because fetchProduct listens for a single event.
            callback(status, product)
        }

        private fun onProductChecked(
            handler: ChargeOrderHandler,
            opts: Stardust_ChargeOptions,
            status: Int,
            product: PlatformProduct?
        ) {
            // Only status 0 (no product list) stops here; status 2 still goes on with a null
            // product, which chargeWithProduct accepts only when gameProductId is set.
            if (status == 0) {
                GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
                return
            }
            handler.chargeWithProduct(product, opts)
        }

        private fun onOrderFetched(
            product: PlatformProduct?,
            handler: ChargeOrderHandler,
            type: Int,
            order: OrderData?,
            hub: EventHandlerContext
        ) {
            // onOrderResponse sends null for every transport or parse failure, so all of them end
            // here as ChargeOrderFail.
            if (order == null) {
                logger.debug { logRequestOrderFail() }
                GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeOrderFail.ordinal)
                return
            }
            val orderProductId = order.productId
            // The server may answer with a different product; load it before continuing
            if (!orderProductId.isNullOrEmpty() && orderProductId != product?.id) {
                // The order is kept and paired with the newly fetched product. For example, a
                // request for p1 answered with product_id p2 delivers p2 with this order's number;
                // a charge with no product whose order names p2 also takes this path.
                handler.fetchProduct(orderProductId) { status, fetched ->
                    onOrderProductFetched(handler, order, status, fetched)
                }
            } else if (product != null) {
                // The pending order is saved before dispatch, keyed by product id with the product
                // type from the server.
                handler.manager.productStore.setCount(product.id, order.productType)
                // The server's order number and extra go with the product, and the dispatcher
                // carries the payment on from here.
                handler.manager.dispatcher.onOrderReady(product, order.orderSn, order.extra)
            } else {
                // Reached when there is no platform product and the order names none either.
                GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeProductError.ordinal)
            }
        }

        private fun onOrderProductFetched(
            handler: ChargeOrderHandler,
            order: OrderData,
            status: Int,
            product: PlatformProduct?
        ) {
            // Status 2 means the list came back without this product and maps to
            // ChargeProductError; status 0 means no list at all and maps to ChargeProductFail.
            if (product == null) {
                GlobalEventHub.postCallback(
                    EventType.Charge.ordinal, 0,
                    (if (status == 2) ResultCode.ChargeProductError else ResultCode.ChargeProductFail).ordinal
                )
                return
            }
            // The type is saved under the fetched product's id, not under the id first asked for.
            handler.manager.productStore.setCount(product.id, order.productType)
            handler.manager.dispatcher.onOrderReady(product, order.orderSn, order.extra)
        }

        /**
         * Runs in the HTTP callback and answers the bus listener that chargeWithProduct registered
         * under eventId, with OrderData on success and null otherwise.
         */
        private fun onOrderResponse(eventId: Int, err: HttpError?, res: HttpResult?, params: Map<String, Any?>) {
            // Transport errors resolve with null without being reported, unlike the parse failures
            // below.
            if (err != null) {
                GlobalEventHub.sendAsync(eventId, null)
                return
            }
            try {
                // A missing result or JSON body throws here and is caught below, so it resolves
                // with null like any other bad response.
                val json = res!!.toJsonObject()!!
                val content = json.getObject("content") ?: throw Exception("content empty")
                val data = content.getString("data") ?: throw Exception("content[data] empty")
                // parseServerList splits data into positional string fields, and the checks below
                // read them by index.
                val parts = ApiRequest.parseServerList(data)
                // The decoded data must hold at least three fields: order number, product type,
                // and a time value; anything shorter is rejected.
                if (parts.size < 3) {
                    throw Exception("content[data] invalid=$data")
                }
                val orderSn = parts[0]
                // A non-numeric type such as "x" rejects the response instead of falling back to a
                // default.
                val productType = parts[1].toIntOrNull()
                    ?: throw Exception("content[data]productType invalid=$data")
                // The third field must equal the "time" entry of the params map handed to this
                // callback; a mismatch rejects the whole response.
                if (parts[2] != params["time"]) {
                    throw Exception("content[data]time invalid=$data")
                }
                // extra and product_id are optional, so either may be null in the OrderData.
                val extra = content.getObject("extra")
                val productId = content.getString("product_id")
                GlobalEventHub.sendAsync(eventId, OrderData(productType, orderSn, extra, productId))
            } catch (e: Throwable) {
                ErrorReporter.reportException(e.toStardustException("HandlerCharge_requestOrder_error"))
                GlobalEventHub.sendAsync(eventId, null)
            }
        }
    }

    /**
     * Chooses between a direct hand-off and a server order. An order is requested when there is no
     * product, when ext is set, or when the dispatcher returns pay params. Otherwise onOrderReady
     * gets the product with no order number and no extra.
     */
    fun chargeWithProduct(product: PlatformProduct?, opts: Stardust_ChargeOptions) {
        // A charge needs either a platform product or a game product id; with neither it fails
        // with ChargeProductError.
        if (product != null || !opts.gameProductId.isNullOrEmpty()) {
            val apiHost = SdkCore.appConfig.channel
            // Asked for even when no order follows. Any non-null result, including an empty map,
            // forces an order request.
            val extraMap: Map<String, String>? = manager.dispatcher.createPayParams(product, opts)
            @Suppress("DEPRECATION")
            if (product == null || opts.hasExt() || extraMap != null) {
                // The listener is registered before the request goes out, so the reply already has
                // a target for its eventId.
                val eventId = GlobalEventHub.bus.observe { type: Int, data: OrderData?, hub: EventHandlerContext ->
                    onOrderFetched(product, this, type, data, hub)
                }
                val core = SdkCore
                // Fields that are not set go in as null, and the product fields are all null for a
                // charge with only a game product id. One key is decrypted at run time and carries
                // the dispatcher's channelCode. The package entry hashes ",<package name>,<role
                // level>", with a missing level written as 0, and it needs ActivityTracker to hold
                // an activity.
                val params = mutableMapOf(
                    "money" to product?.money,
                    "currency" to product?.currency,
                    "product_name" to product?.name,
                    "product_id" to (product?.id ?: null),
                    decryptToString("4AfEeaSH46k=") to manager.dispatcher.channelCode,
                    "ext" to opts.ext,
                    "role_id" to opts.roleId,
                    "role_name" to opts.roleName,
                    "server_id" to opts.serverId,
                    "game_product_id" to opts.gameProductId,
                    "package" to NameHash("," + ActivityTracker.activity!!.packageName + "," + (opts.roleLevel ?: 0L))
                )
                // An empty map adds nothing, and any key it shares with the base params overwrites
                // that value.
                if (extraMap != null && extraMap.isNotEmpty()) {
                    params.putAll(extraMap)
                }
                // Posts to /sdk/api/request under the subdomain built from the configured channel.
                // The reply reaches onOrderResponse together with the map ApiRequest passes back,
                // whose time entry the reply must match.
                ApiRequest.request(
                    HttpRequest("POST", core.buildSubdomainUrl(apiHost, "/sdk/api/request")),
                    params, 5
                ) { err, res, resultMap ->
                    onOrderResponse(eventId, err, res, resultMap)
                }
            } else {
                // Reached only when a product is set, ext is not, and the dispatcher gave no pay
                // params.
                manager.dispatcher.onOrderReady(product, null, null)
            }
        } else {
            logger.debug { logRequestOrderNullProduct() }
            GlobalEventHub.postCallback(EventType.Charge.ordinal, 0, ResultCode.ChargeProductError.ordinal)
        }
    }

    /**
     * Asks the manager for one product's locale data, and the callback gets the status that
     * onProductFetched derives. The bus event id links the manager's answer to this listener.
     */
    fun fetchProduct(productId: String, callback: (Int, PlatformProduct?) -> Unit) {
        // The listener fires once, for the single product requested.
        val eventId = GlobalEventHub.bus.observeTimes(1) { type: Int, data: Map<*, *>?, hub: EventHandlerContext ->
            onProductFetched(productId, callback, type, data, hub)
        }
        manager.requestProductLocales(listOf(productId), 2, eventId)
    }

    /**
     * Entry point for a charge. A named product is looked up first; with none, the charge goes on
     * directly and depends on gameProductId.
     */
    fun charge(opts: Stardust_ChargeOptions) {
        logger.info { logChargeStart() }
        @Suppress("DEPRECATION")
        if (opts.productId.isNotEmpty()) {
            fetchProduct(opts.productId) { status, product ->
                onProductChecked(this, opts, status, product)
            }
        } else {
            chargeWithProduct(null, opts)
        }
    }

    /**
     * One parsed order reply: orderSn and productType come from the data fields, extra and
     * productId from the content object.
     */
    data class OrderData(val productType: Int, val orderSn: String?, val extra: JsonObject?, val productId: String?) {
        override fun toString(): String =
            "Data(productType=$productType, order_sn=$orderSn, extra=$extra, productId=$productId)"
    }
}
