/*
 * Handles the SDK's charge requests on the global event hub. It turns set-callback, charge,
 * product, recovery, bonus and unfinished-order events into calls on the platform channel
 * (dispatcher), the product cache, the verifier and the notifier. Answers go back through
 * GlobalEventHub.postCallback. Asynchronous steps are chained through one-shot hook ids from
 * observeTimes(1), which the channel or the executor later sends its result to. Two shared flags
 * are set once: observing on the first callback registration by a logged-in user, and
 * productsFetched after a full-catalog locale fetch. getHandlers orders the events so Charge and
 * recovery wait for ChargeSetCallback, which in turn waits for Login.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_ChargeOptions
import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.Stardust_DataChargeProduct
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SdkEventType
import com.pridavo.sdk.business.handleRefEvent
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.NamedException
import com.pridavo.sdk.common.SdkConfig
import com.pridavo.sdk.common.event.CallbackEvent
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.CallbackMessage
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventObserver
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.event.HookedEventHandler
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.logger.Logger

/**
 * 充值管理器。
 *
 * 注册充值相关的事件处理器，协调商品信息拉取、发起充值、交易校验与恢复。
 */
internal class ChargeManager : HandlerProvider {

    companion object {
        private val logger = Logger(ChargeManager::class)

        /** 按环境与登录信息确定地区代码，缺省取配置值 */
        fun currentRegion(): String {
            // In debug builds the region is fixed whatever the login state; otherwise a non-null
            // primaryId wins over appConfig.region.
            if (SdkConfig.IS_DEBUG) return "de"
            return SdkCore.loginState.primaryId.value ?: SdkCore.appConfig.region
        }
    }

    // ===== 子模块 =====

    /** 后台任务执行器 */
    val executor by lazy { Dispatcher.getOrCreateExecutor("charge") }

    /** 平台充值通道 */
    val dispatcher = ChannelCharger(this)

    /** 产品信息缓存 */
    val productStore = ChargeCache()

    /** 交易校验 */
    val transactionManager by lazy { ChargeVerifier(this) }

    /** 恢复管理 */
    val recoveryManager by lazy { ChargeNotifier(this) }

    // ===== 状态标记 =====

    /** 产品本地化信息是否已拉取 */
    var productsFetched = false

    /** 是否已开始观测充值 */
    var observing = false

    // ================================================================== //
    // 充值生命周期
    // ================================================================== //

    /**
     * 初始化商品本地化信息（已拉取过则跳过）
     */
    fun initProductLocales() {
        // productsFetched is only set by onProductLocales when callEvent is null, so this guard
        // lets the catalog-wide fetch succeed at most once while failed fetches can be retried.
        if (productsFetched) return
        logger.info { "initProductLocales start" }
        // If the charge state is not 1 or no ids come back for 0, nothing is requested and
        // productsFetched stays false, so a later call (for example after products merge) tries
        // again.
        val totalIds = productStore.getIdsByCount(0)
        if (SdkCore.getChargeCanValue() != 1 || totalIds.isEmpty()) return
        // Mode 3 with a null callEvent means the result only updates cached prices and marks
        // productsFetched; nothing is forwarded to a caller.
        requestProductLocales(totalIds, 3, null)
    }

    /**
     * 拉取商品本地化信息
     */
    fun requestProductLocales(pids: List<String>, mode: Int, callEvent: Int?) {
        // The one-shot observer's generated id is handed to queryProducts as the reply target, so
        // the channel's result reaches onProductLocales exactly once.
        val hookEventId = GlobalEventHub.bus.observeTimes(1) { _: Int, products: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            onProductLocales(callEvent, products)
        }
        dispatcher.queryProducts(pids, mode, hookEventId)
    }

    /**
     * 设置充值回调
     */
    private fun onChargeSetCallback(
        eventId: Int,
        callback: Function3<Int, String, Stardust_DataCharge, Unit>,
        context: EventHandlerContext
    ) {
        logger.info { "onChargeSetCallback" }
        // Without a uid the callback is not stored and observing stays false, so a later
        // ChargeSetCallback after login still performs the first-time setup.
        if (!SdkCore.loginState.hasUid()) {
            logger.info { "don't start because login fail" }
            return
        }
        // The callback is replaced on every call; notifyChargeResult reads whatever is stored at
        // result time.
        SdkCore.chargeCallback.value = callback
        // First-time setup runs once per manager: channel registration, product type fetch, locale
        // fetch and the recoveryManager call.
        if (!observing) {
            observing = true
            dispatcher.register()
            // 首次启动：拉取商品信息
            HandlerProductInfos().fetchProductTypes { infos, tag ->
                if (!infos.isNullOrEmpty()) {
                    productStore.mergeProducts(infos, tag)
                    // Announcing ChargeProductTypes releases any callChargeProducts request
                    // waiting for it; the locale fetch is retried now that the cache holds ids.
                    GlobalEventHub.sendAsync(SdkEventType.ChargeProductTypes.ordinal)
                    initProductLocales()
                } else if (tag == "") {
                    // An empty result whose tag equals the empty string still announces
                    // ChargeProductTypes so waiters are released; onProductTypesReady then fails
                    // if the cache is empty. Empty results with other tags announce nothing.
                    GlobalEventHub.sendAsync(SdkEventType.ChargeProductTypes.ordinal)
                }
            }
            // Also called immediately; it returns early while the cache has no ids, leaving the
            // work to the call made after the merge.
            initProductLocales()
            // 恢复执行一次
            recoveryManager.stop()
        }
        // 触发静默恢复
        GlobalEventHub.postListener(SdkEventType.ChargeRecoverySilent.ordinal) { ret: Int, msg: String, extra: Any? ->
            onRecoverySilentFinish(ret, msg, extra)
        }
    }

    /**
     * 发起充值
     */
    private fun callCharge(eventId: Int, options: Stardust_ChargeOptions, context: EventHandlerContext) {
        // 上报：发起充值
        SdkCore.pushManager.logAppEvent(
            "js_order",
            mapOf("product_id" to options.productId, "game_product_id" to options.gameProductId)
        )

        // 1. 检查可充值状态
        when (SdkCore.getChargeCanValue()) {
            // Only states 0 and 2 stop here; 1 and any other value fall through to the charge.
            0 -> {
                ErrorReporter.reportException(NamedException("charge not support"))
                GlobalEventHub.postCallback(eventId, 0, ResultCode.ChargeNotSupport.ordinal)
                return
            }
            // Not ready: the request is parked until ChargeCan fires and resumes in onChargeReady,
            // which checks the state again.
            2 -> {
                ErrorReporter.reportException(NamedException("charge not ready"))
                // 等待就绪后继续：ChargeCan 在充值状态变为 1 时发出
                context.eventQueue.waitFor(SdkEventType.ChargeCan.ordinal, 0) { onChargeReady(options, eventId, context) }
                return
            }
        }

        // 2. 可以充值
        logger.debug { "charge start pid=${options.productId}, gamePid=${options.gameProductId}" }

        // 3. 验证参数
        if (options.productId.isEmpty()) {
            // Example: productId "" and gameProductId "g1" — the cache is searched for the product
            // mapped to g1 and a copy of the options carrying that id is charged.
            if (!options.gameProductId.isNullOrEmpty()) {
                // productId 为空时，用 gameProductId 查找 product_id
                val newProductId = productStore.findProductId(options.gameProductId) ?: ""
                val filled = options.clone(newProductId)
                ChargeOrderHandler(this).charge(filled)
                return
            }
            // Both ids empty: report and answer ChargeParamsError without contacting the channel.
            ErrorReporter.reportException(Exception("charge_invalid-productId/gameProductId empty"))
            GlobalEventHub.postCallback(eventId, 0, ResultCode.ChargeParamsError.ordinal)
            return
        }

        // 4. 直接发起
        ChargeOrderHandler(this).charge(options)
    }

    /**
     * 就绪后继续充值
     */
    private fun onChargeReady(options: Stardust_ChargeOptions, eventId: Int, context: EventHandlerContext) {
        // The wait can end without the state having become 1, so anything else is answered as
        // ChargeNotSupport.
        if (SdkCore.getChargeCanValue() == 1) {
            ChargeOrderHandler(this).charge(options)
        } else {
            GlobalEventHub.postCallback(eventId, 0, ResultCode.ChargeNotSupport.ordinal)
        }
    }

    /**
     * 充值商品信息获取
     *
     * 列表为空时等待商品类型就绪（最多 60 秒）后拉取全部商品，否则按给定列表拉取。
     */
    private fun callChargeProducts(eventId: Int, productIds: List<String>, context: EventHandlerContext) {
        // Unlike callCharge, every state other than exactly 1 is refused here.
        if (SdkCore.getChargeCanValue() != 1) {
            logger.info { "callChargeProducts not ready" }
            GlobalEventHub.postCallback(eventId, 0, ResultCode.ChargeNotSupport.ordinal)
            return
        }

        // Captured so the one-shot hook knows whether to return everything fetched or only the
        // requested ids in request order.
        val isEmptyIds = productIds.isEmpty()
        // Both branches below send the channel result to this one-shot hook on the context queue.
        val hookEventId = context.eventQueue.observeTimes(1) { _: Int, platformProducts: Map<String, PlatformProduct>?, _: EventHandlerContext ->
            onChargeProductsFetched(isEmptyIds, productIds, platformProducts)
        }

        logger.info { "callChargeProducts start" }

        // An empty list waits up to 60 for ChargeProductTypes; onProductTypesReady ignores the
        // ready flag and decides from the cache contents.
        if (isEmptyIds) {
            // 空列表：等待 ChargeProductTypes 后拉取
            GlobalEventHub.bus.waitFor(SdkEventType.ChargeProductTypes.ordinal, 60) { ready ->
                onProductTypesReady(hookEventId, ready)
            }
            return
        }

        // Mode 1 is used for caller-driven fetches, while initProductLocales uses mode 3.
        dispatcher.queryProducts(productIds, 1, hookEventId)
    }

    /**
     * 恢复未完成充值
     */
    private fun callChargeRecovery(eventId: Int, params: Unit, context: EventHandlerContext) {
        // Recovery is refused unless the charge state is exactly 1; restore answers through
        // eventId itself.
        if (SdkCore.getChargeCanValue() != 1) {
            GlobalEventHub.postCallback(eventId, 0, ResultCode.ChargeNotSupport.ordinal)
            return
        }
        logger.info { "chargeRecovery start" }
        dispatcher.restore(eventId)
        // The bonus request runs only when optionTwo is off, the same rule as in the silent
        // variant.
        if (!SdkCore.appConfig.optionTwo) {
            BonusHandler().requestBonus(recoveryManager)
        }
    }

    /**
     * 静默恢复未完成充值
     */
    private fun callChargeRecoverySilent(eventId: Int, params: Any?, context: EventHandlerContext) {
        // No charge-state check here; getHandlers lists ChargeCan among this handler's
        // prerequisite events instead.
        logger.info { "callChargeRecoverySilent start" }
        dispatcher.restore(eventId)
        if (!SdkCore.appConfig.optionTwo) {
            BonusHandler().requestBonus(recoveryManager)
        }
    }

    /**
     * 处理充值奖励
     */
    private fun callChargeBonus(eventId: Int, params: Any?, context: EventHandlerContext) {
        // Runs unconditionally, with no state check and no reply posted from this method.
        BonusHandler().requestBonus(recoveryManager)
    }

    /**
     * 获取未完成充值 list
     */
    private fun callChargeUnfinish(eventId: Int, params: Any?, context: EventHandlerContext) {
        // Any non-String params (including null) become a null mode.
        val mode = params as? String
        UnfinishChargeHandler().queryUnfinish(mode) { list -> onUnfinishResult(eventId, list) }
    }

    private fun onUnfinishResult(eventId: Int, list: List<*>?) {
        // Null means the query failed; an empty list is still a success and is passed through.
        if (list == null) {
            GlobalEventHub.postCallback(eventId, 0, ResultCode.Fail.ordinal)
        } else {
            GlobalEventHub.postCallback(eventId, 1, ResultCode.Success.ordinal, list)
        }
    }

    /**
     * 管理订阅（不做处理）
     */
    private fun onManageSubscriptions(eventId: Int, params: String?, context: EventHandlerContext) {
    }

    // ================================================================== //
    // 回调协调
    // ================================================================== //

    /**
     * 收到平台交易
     *
     * 流程：
     * 1. 无交易 → 直接成功
     * 2. 未登录 → NotReady
     * 3. 直接模式 → 逐笔校验
     * 4. 否则按商品类型过滤后交给 transactionManager 校验
     */
    private fun onChargeTransactions(eventId: Int, data: ChargeTransactionsData, context: EventHandlerContext) {
        logger.info { "onChargeTransactions,data=$data" }
        // The receiver event is cleared first so it does not stay active whichever branch returns
        // below.
        context.eventQueue.clearActive(eventId) // 销毁 ChargeTransactions

        // With no transactions the caller, if any, gets success with extra value 1; in every
        // branch a null data.eventId means no reply is posted.
        if (data.transactions.isEmpty()) {
            // 无交易，直接回调
            data.eventId?.let { GlobalEventHub.postCallback(it, 1, ResultCode.Success.ordinal, 1) }
            return
        }

        // 1. 登录状态检查
        val appid = SdkCore.loginState.uid.value
        // Verification needs the uid, so a missing one answers NotReady.
        if (appid.isNullOrEmpty()) {
            data.eventId?.let { GlobalEventHub.postCallback(it, 0, ResultCode.NotReady.ordinal) }
            return
        }

        // 2. 直接模式 → 直接校验
        if (data.direct) {
            // Direct mode handles only UnfinishedTransaction items and skips others; each gets a
            // request built from the uid, is updated from it, is marked not pending and is
            // dispatched to the notifier. One success reply follows the loop.
            data.transactions.forEach {
                if (it !is UnfinishedTransaction) return@forEach
                val verification = it.buildRequest(appid)
                it.updateFrom(verification)
                it.setPending(false)
                recoveryManager.dispatch(it, verification, SdkCore.appConfig.optionTwo)
            }
            data.eventId?.let { GlobalEventHub.postCallback(it, 1, ResultCode.Success.ordinal) }
            return
        }

        // 3. 非直接模式 → 找出需要过滤的商品
        val filterSet = mutableSetOf<String>()
        // Example: a transaction for p1 whose cached count is 2 is marked for filtering if
        // matchesType(2) holds; ids missing from the cache (null count) are never filtered.
        data.transactions.forEach {
            val type = productStore.getCount(it.getProductId())
            if (type != null && it.matchesType(type)) {
                filterSet += it.getProductId()
            }
        }

        // 4. 无需过滤或为恢复调用 → 直接校验
        if (filterSet.isEmpty() || data.eventId == SdkEventType.ChargeRecovery.ordinal) {
            // Recovery calls and batches with nothing to filter skip the filter step and go
            // straight to verification.
            transactionManager.verify(data.transactions, data.eventId)
            return
        }

        // 5. 存在需过滤的商品 → 过滤后再校验
        val hookEventId = context.eventQueue.observeTimes(1) { _: Int, transactions: List<PlatformTransaction>, _: EventHandlerContext ->
            onTransactionsData(data, transactions)
        }

        // optionTwo 开启时直接转交原始交易列表
        if (SdkCore.appConfig.optionTwo) {
            // With optionTwo on, the unfiltered list goes to the hook, so onTransactionsData
            // verifies every transaction.
            GlobalEventHub.sendAsync(hookEventId, data.transactions, true)
            return
        }

        // Filtering runs on the charge executor and reports back through hookEventId to
        // onTransactionsData.
        executor.post { filterTransactions(data, hookEventId, filterSet, appid) }
    }

    /**
     * 充值校验完成
     */
    private fun onChargeFinished(eventId: Int, orderSn: String, context: EventHandlerContext) {
        logger.info { "onChargeFinished,order_sn=$orderSn" }
        // The finished event is cleared before the order is completed.
        context.eventQueue.clearActive(eventId) // 销毁 ChargeFinished
        recoveryManager.completeOrder(orderSn)
    }

    /**
     * 静默恢复完成，仅记录日志
     */
    private fun onRecoverySilentFinish(ret: Int, msg: String, extra: Any?) {
        logger.info { "observeStart,recovery silent finish,ret=$ret,msg=$msg" }
    }

    // ================================================================== //
    // 事件回调处理器
    // ================================================================== //

    // ── 商品类型就绪后拉取全部商品 ────────────
    private fun onProductTypesReady(targetCallEvent: Int, ready: Boolean) {
        // Without cached products there is nothing to query, so ChargeProductFail is posted.
        if (!productStore.hasProducts()) {
            ErrorReporter.reportException(Exception("chargeProducts_invalid-productInfos fail"))
            GlobalEventHub.postCallback(SdkEventType.ChargeProducts.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
            return
        }
        // Every cached id is queried with mode 1, and the answer goes to the hook created in
        // callChargeProducts.
        val ids = productStore.getProductsMap().entries.map { it.key }
        dispatcher.queryProducts(ids, 1, targetCallEvent)
    }

    // ── 在执行器中过滤交易 ──
    private fun filterTransactions(
        data: ChargeTransactionsData,
        targetCallEvent: Int,
        filterSet: Set<String>,
        appid: String
    ) {
        // Order is preserved; only filtered ids with a newer cache entry are dropped.
        val result = mutableListOf<PlatformTransaction>()
        data.transactions.forEach {
            if (it.getProductId() !in filterSet) {
                result += it
                return@forEach
            }
            // Example: A(p1) and B(p2) with filterSet {p1} — if A has a newer cache for this uid
            // it is reported, marked not pending and dropped, giving [B].
            if (it.hasNewerCache(appid)) {
                ErrorReporter.reportException(NamedException("onChargeTransactions_filter", it.toString()))
                it.setPending(false)
            } else {
                logger.info { "onChargeTransactions,no filter-$it" }
                result += it
            }
        }
        // Sent even when empty, so onTransactionsData can answer success.
        GlobalEventHub.sendAsync(targetCallEvent, result)
    }

    // ── 过滤后的交易交给校验 ────
    private fun onTransactionsData(data: ChargeTransactionsData, transactions: List<PlatformTransaction>) {
        // An all-filtered batch gets the same success-with-1 reply as a batch with no
        // transactions.
        if (transactions.isEmpty()) {
            data.eventId?.let { GlobalEventHub.postCallback(it, 1, ResultCode.Success.ordinal, 1) }
            return
        }
        transactionManager.verify(transactions, data.eventId)
    }

    // ── 商品本地化信息拉取完成 ──────────
    private fun onProductLocales(
        callEvent: Int?,
        products: Map<String, PlatformProduct>?
    ) {
        // A null result leaves prices untouched and productsFetched false, but a caller event
        // still receives the null.
        products?.let {
            for (pair in it) {
                productStore.setPrice(pair.key, pair.value.money, pair.value.currency)
            }
            // Only the catalog-wide fetch (no caller) marks locales as fetched.
            if (callEvent == null) {
                productsFetched = true
            }
        }
        callEvent?.let { GlobalEventHub.sendAsync(it, products, true) }
    }

    // ── callChargeProducts 拉取完成 ──────────
    private fun onChargeProductsFetched(
        isEmptyIds: Boolean,
        req: List<String>,
        platformProducts: Map<String, PlatformProduct>?
    ) {
        logger.info { "callChargeProducts platformProducts=$platformProducts" }
        // Answers here go to the ChargeProducts event id itself, not to a per-request id.
        if (platformProducts == null) {
            GlobalEventHub.postCallback(SdkEventType.ChargeProducts.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
            return
        }
        val products = mutableListOf<Stardust_DataChargeProduct>()
        // Empty request: every returned product is reported in the map's iteration order.
        if (isEmptyIds) {
            platformProducts.forEach { (pid, p) ->
                productStore.setPrice(pid, p.money, p.currency)
                // gameIds is null when the product id is not in the cache.
                products.add(Stardust_DataChargeProduct(p.id, p.money, p.num, p.currency, productStore.getProduct(pid)?.gameIds))
            }
        } else {
            // Explicit request: prices are cached for all returned products, but the output
            // follows request order. Example: request [a, b, c] with results for c and a gives [a,
            // c].
            val map = platformProducts.mapValues { (pid, p) ->
                productStore.setPrice(pid, p.money, p.currency)
                Stardust_DataChargeProduct(p.id, p.money, p.num, p.currency, productStore.getProduct(pid)?.gameIds)
            }
            req.forEach { id -> map[id]?.let { products.add(it) } }
        }
        GlobalEventHub.postCallback(SdkEventType.ChargeProducts.ordinal, 1, ResultCode.Success.ordinal, products)
    }

    // ================================================================== //
    // 充值事件钩子
    // ================================================================== //

    /**
     * 充值事件钩子：配置开启时记下发起充值的扩展字段，
     * 收到结果后在主线程把结果连同扩展字段回调给 App。
     */
    class ChargeHook {
        /**
         * Shared between the request call and the later result call on the same hook instance.
         */
        private var extension: String? = null

        fun hook(call: CallbackEvent<*, *>?, callback: CallbackMessage?) {
            // The common reference handling always runs first, whatever the options.
            handleRefEvent(call, callback)
            // Extension tracking and the direct app callback happen only when optionThree and
            // optionTwo are both on.
            if (SdkCore.appConfig.optionThree && SdkCore.appConfig.optionTwo) {
                if (call != null) {
                    // Request phase (call present): remember ext; the cast assumes the Charge
                    // event carries Stardust_ChargeOptions.
                    extension = (call.data as Stardust_ChargeOptions).ext
                    return
                }
                // Result phase: call is null, so callback must be non-null here.
                val code = callback!!.returnValue
                val msg = ErrorReporter.messageFor(callback.messageCode)
                val ext = extension ?: ""
                // Cleared so a later result cannot reuse this extension; a result with none
                // recorded uses "".
                extension = null
                // The app callback is always invoked on the main thread.
                Dispatcher.runOnMainThread { notifyChargeResult(ext, code, msg) }
            }
        }

        companion object {
            fun notifyChargeResult(extension: String, code: Int, msg: String) {
                // Only the extension and the success flag (code == 1) come from the result; the
                // other fields are constants.
                val charge = Stardust_DataCharge("", extension, "", 0, code == 1, 0L)
                val cb = SdkCore.chargeCallback.value
                // Nothing happens when no callback has been set.
                cb?.invoke(code, msg, charge)
            }
        }
    }

    // ================================================================== //
    // 事件注册
    // ================================================================== //

    override fun attachQueue(queue: EventBus) {
    }

    /**
     * This provider contributes handlers only.
     */
    override fun getSources(): List<EventObserver<*>> = emptyList()

    /**
     * withEvents ties each handler to the events it needs first; Charge and both recovery handlers
     * depend on ChargeSetCallback, which depends on Login.
     */
    override fun getHandlers(): List<EventHandler<*, *>> = listOf(
        // ChargeSetCallback — 设置充值回调
        ReceiverHandler(SdkEventType.ChargeSetCallback.ordinal, ::onChargeSetCallback)
            .withEvents(SdkEventType.Login.ordinal),
        // Charge — 核心充值操作
        HookedEventHandler(SdkEventType.Charge.ordinal, ::callCharge, ChargeHook()::hook)
            .withEvents(SdkEventType.ChargeSetCallback.ordinal),
        // ChargeRecoverySilent — 静默恢复
        CallbackHandler(SdkEventType.ChargeRecoverySilent.ordinal, ::callChargeRecoverySilent)
            .withEvents(SdkEventType.ChargeSetCallback.ordinal, SdkEventType.ChargeCan.ordinal),
        // ChargeRecovery — 恢复执行
        HookedEventHandler(SdkEventType.ChargeRecovery.ordinal, ::callChargeRecovery, ::handleRefEvent)
            .withEvents(SdkEventType.ChargeSetCallback.ordinal),
        // ChargeBonus — 充值奖励
        CallbackHandler(SdkEventType.ChargeBonus.ordinal, ::callChargeBonus),
        // ChargeUnfinish — 未完成充值
        CallbackHandler(SdkEventType.ChargeUnfinish.ordinal, ::callChargeUnfinish),
        // ChargeProducts — 充值商品
        CallbackHandler(SdkEventType.ChargeProducts.ordinal, ::callChargeProducts)
            .withEvents(SdkEventType.Init.ordinal),
        // ChargeTransactions — 平台交易
        ReceiverHandler(SdkEventType.ChargeTransactions.ordinal, ::onChargeTransactions),
        // ChargeFinished — 校验完成
        ReceiverHandler(SdkEventType.ChargeFinished.ordinal, ::onChargeFinished),
        // ManageSubscriptions — 管理订阅
        ReceiverHandler(SdkEventType.ManageSubscriptions.ordinal, ::onManageSubscriptions)
            .withEvents(SdkEventType.Init.ordinal)
    )

    // ================================================================== //
    // 辅助方法
    // ================================================================== //

    /**
     * 按商品类型把 productIds 分为两组：
     * 类型 1、2 只进第一组，类型 3 只进第二组，其余两组都进。
     */
    fun splitProductsByType(productIds: List<String>): Pair<List<String>, List<String>> {
        // Each id is looked up once in the cache; ids with no count land in both lists.
        val subs = mutableListOf<String>()
        val count = mutableListOf<String>()
        for (id in productIds) {
            val ct = productStore.getCount(id)
            // Example: a (count 1), b (count 3), c (not cached) gives ([a, c], [b, c]).
            when (ct) {
                1, 2 -> subs += id
                3 -> count += id
                else -> {
                    subs += id
                    count += id
                }
            }
        }
        return subs to count
    }

    /** 充值交易数据容器 */
    data class ChargeTransactionsData(
        val eventId: Int?,
        val transactions: List<PlatformTransaction>,
        val direct: Boolean = false
    ) {
        /**
         * Prints only the transaction count so the log line in onChargeTransactions stays short.
         */
        override fun toString() = "callEvent=$eventId,trans=${transactions.size},direct=$direct"
    }
}
