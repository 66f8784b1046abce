package com.pridavo.sdk.business.charge

import android.app.DialogFragment
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.cocos.game.AppActivity
import com.fenveto.en.GameHost
import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.Stardust_DataChargeProduct
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.CacheKeys
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.storage.MmkvStore
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.launcher.Launcher
import stubs.server.SdkServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Issue 7: `pay` and the Stardust_SDK charge calls, from a started app with a guest logged in. */
@RunWith(RobolectricTestRunner::class)
class ChargeJobsTest {
    /**
     * The shared results list is filled by the callback that session sets, so it outlives single
     * tests and loggedIn empties it.
     */
    companion object {
        /** What the charge callback got. The app starts and logs in once per JVM (the SDK keeps its state in singletons). */
        val results = mutableListOf<Triple<Int, String, Stardust_DataCharge>>()
        /**
         * Starts and inits the app, ticks the agreement box, logs in as guest and sets the charge
         * callback, in that order.
         */
        private val session by lazy {
            GameHost.start()
            GameHost.script("init")
            GameHost.await("sdk_inited")
            Launcher.click("cb_yingxiongmaoxiantuan_login_dialog_checkbox")
            Launcher.click("btn_yingxiongmaoxiantuan_login_guest")
            GameHost.await("sdk_login")
            Stardust_SDK.chargeSetCallback { code, msg, data -> results += Triple(code, msg, data) }
            // Lets the work that follows the login run out before the first test counts orders or
            // requests.
            Launcher.settle(500)
        }
    }

    private val server get() = GameHost.server

    private fun loggedIn() {
        session
        results.clear()
        ShadowToast.reset()
    }

    /** The script's `pay`; returns the order the server made. */
    private fun pay(payId: String, gameId: String): SdkServer.Order {
        // The order count from before the pay lets until wait for the order this pay creates,
        // which last() then returns.
        val before = server.orders().size
        GameHost.script("pay", """{"payId":"$payId","extra":"ext-1","roleId":"r1","roleName":"Hero","zoneId":"z1","productId":"$gameId"}""")
        // The wait ends only when the server has the new order, which may come after the script
        // call returns.
        until { server.orders().size > before }
        return server.orders().last()
    }

    /**
     * The page fragment is found by its tag, the page URL ending in the order number; the result
     * is null once the page has closed.
     */
    private fun page(orderSn: String) = AppActivity.instance.fragmentManager
        .findFragmentByTag("http://apkself-api.example.invalid/pay/page?order_sn=$orderSn") as DialogFragment?

    /** The player follows the page's link (return or cancel); the web view is sent where the server redirects. */
    private fun leavePage(orderSn: String, link: String) {
        // Asks the server for the link itself with redirects off, to read the Location header it
        // would send the web view to.
        val conn = URL("http://127.0.0.1:${server.port}/pay/$link?order_sn=$orderSn").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        val back = Uri.parse(conn.getHeaderField("Location"))
        val app = AppActivity.instance
        // The web view's id is looked up by name in the app's resources.
        val web = page(orderSn)!!.view!!.findViewById<WebView>(app.resources.getIdentifier("ty_wv_main", "id", app.packageName))
        // A main-frame redirect request to the server's Location, built by hand to look like the
        // web view's own navigation.
        val request = object : WebResourceRequest {
            override fun getUrl() = back
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The page's WebViewClient must claim that URL by returning true; after a settle the page
        // is expected to be gone.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request))
        Launcher.settle(300)
        assertNull("the page closed", page(orderSn))
    }

    private fun until(ms: Long = 15000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Launcher.settle(100)
        }
    }

    /**
     * A delivery is a success callback, code 1, whose data carries that order number.
     */
    private fun delivered(orderSn: String) = results.any { it.first == 1 && it.third.orderSn == orderSn }

    @Test
    fun payOpensThePageAndAnUnpaidOrderGivesNoResult() {
        loggedIn()
        val order = pay("gem_60", "1")
        assertEquals("gem_60" to "ext-1", order.product.id to order.ext)
        val dialog = page(order.orderSn)!!.dialog
        assertTrue(dialog.isShowing)
        // Lets the open page's own work run before the player backs out of it.
        Launcher.settle(2000)
        dialog.cancel() // the player backs out of the page
        Launcher.settle(300)
        // Backing out leaves the order unpaid on the server, fires no callback and shows the
        // cancelled toast.
        assertEquals("unpaid", order.state)
        assertEquals(emptyList<Any>(), results)
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun paidOrderReachesTheCallbackAndChargeFinishReportsIt() {
        loggedIn()
        // With an empty payId the order takes the game's product id "2", which the server maps to
        // gem_330.
        val order = pay("", "2") // by the game's product id
        assertEquals("gem_330", order.product.id)
        server.markPaid(order.orderSn)
        leavePage(order.orderSn, "return")
        until { delivered(order.orderSn) }
        val data = results.first { it.third.orderSn == order.orderSn }.third
        assertEquals("gem_330", data.productId)
        // A delivered paid order carries is_effect set to true.
        assertTrue(data.is_effect)
        Stardust_SDK.chargeFinish(order.orderSn)
        // chargeFinish reports the order to the server, which moves it to notified.
        until { order.state == "notified" }
    }

    @Test
    fun payWithAKeyMissingIsLoggedAndMakesNoOrder() {
        loggedIn()
        val before = server.requests("/sdk/api/request").size
        // This JSON has no roleName, so reading it throws a JSONException, which is logged under
        // PlatformSDK, and no order request is sent.
        GameHost.script("pay", """{"payId":"gem_60","extra":"","roleId":"r1","zoneId":"z1","productId":"1"}""")
        Launcher.settle(1000)
        assertTrue(ShadowLog.getLogsForTag("PlatformSDK").any { it.throwable is JSONException })
        assertEquals(before, server.requests("/sdk/api/request").size)
    }

    @Test
    fun chargeByProductIdOpensItsPage() {
        loggedIn()
        val before = server.orders().size
        Stardust_SDK.charge("gem_330")
        until { server.orders().size > before }
        val order = server.orders().last()
        assertEquals("gem_330", order.product.id)
        page(order.orderSn)!!.dialog.cancel()
        Launcher.settle(300)
    }

    @Test
    fun chargeProductsListsTheServersProducts() {
        loggedIn()
        var all: List<Stardust_DataChargeProduct>? = null
        // An empty id list asks for every product; only an answer with code 1 is kept.
        Stardust_SDK.chargeProducts(emptyList()) { code, _, list -> if (code == 1) all = list }
        until { all != null }
        assertEquals(listOf("gem_60", "gem_330"), all!!.map { it.productId })
        val p = all!![0]
        // The first product gives money as "0.99", num as "60", currency USD and the game product
        // ids as a list.
        assertEquals(listOf("0.99", "60", "USD", listOf("1")), listOf(p.money, p.num, p.currency, p.gameProductIds))
    }

    @Test
    fun chargeRecoveryDeliversALaterPaidOrderAndABonus() {
        loggedIn()
        val order = pay("gem_60", "1")
        page(order.orderSn)!!.dialog.cancel()
        Launcher.settle(300)
        server.markPaid(order.orderSn) // paid later, e.g. on another device
        val bonus = server.grantBonus(server.users().single().uid, "gem_330")
        Stardust_SDK.chargeRecovery()
        // One recovery call delivers both the order paid later and the bonus, each under its own
        // order number.
        until { delivered(order.orderSn) && delivered(bonus) }
        Stardust_SDK.chargeFinish(order.orderSn)
        Stardust_SDK.chargeFinish(bonus)
        // Each one reaches notified only after its own chargeFinish.
        until { order.state == "notified" && server.order(bonus)!!.state == "notified" }
    }

    @Test
    fun manageSubscriptionsAnswersNothing() {
        loggedIn()
        Stardust_SDK.manageSubscriptions("gem_60")
        Launcher.settle(500)
        // manageSubscriptions fires no charge callback and shows no toast.
        assertEquals(emptyList<Any>(), results)
        assertNull(ShadowToast.getLatestToast())
    }

    // ---- branches of the page's return and of the product ----

    @Test
    fun cancelOnThePageIsReportedCancelled() {
        loggedIn()
        val order = pay("gem_60", "1")
        // Following the cancel link marks the order cancelled on the server before leavePage
        // returns.
        leavePage(order.orderSn, "cancel")
        assertEquals("cancelled", order.state)
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), results)
    }

    @Test
    fun returnWhileUnpaidIsReportedPending() {
        loggedIn()
        val order = pay("gem_60", "1")
        leavePage(order.orderSn, "return")
        // Returning from an order that is still unpaid gives a pending toast and no delivery.
        assertEquals("Purchase pending", ShadowToast.getTextOfLatestToast())
        assertFalse(delivered(order.orderSn))
    }

    @Test
    fun unknownProductMakesNoOrder() {
        loggedIn()
        val before = server.requests("/sdk/api/request").size
        // No product is named gem_none, so the charge ends in the "Product error" toast and sends
        // no order request.
        Stardust_SDK.charge("gem_none")
        until { ShadowToast.getLatestToast() != null }
        assertEquals("Product error", ShadowToast.getTextOfLatestToast())
        assertEquals(before, server.requests("/sdk/api/request").size)
    }

    // ---- a charge before the store is ready; verification and notification of stored transactions ----

    @Test
    fun chargeAskedBeforeTheStoreIsReadyGoesOnOnceItIs() {
        loggedIn()
        val before = server.orders().size
        // While the provider answers 2 the charge is held and no order appears; once it answers 1
        // the held charge goes on without a second charge call.
        SdkCore.setChargeCanProvider { 2 }
        Stardust_SDK.charge("gem_60")
        Launcher.settle(500)
        assertEquals(before, server.orders().size)
        SdkCore.setChargeCanProvider { 1 }
        until { server.orders().size > before }
        page(server.orders().last().orderSn)!!.dialog.cancel()
        Launcher.settle(300)
    }

    @Test
    fun aSucceededTransactionArrivingWhileItsOrderIsVerifiedIsVerifiedToo() {
        loggedIn()
        page(pay("gem_60", "1").orderSn)!!.dialog.cancel() // the device has an order to verify
        // A new ChargeManager gives its own verifier, so its state is not shared with the app's
        // manager.
        val verifier = ChargeManager().transactionManager
        val before = server.requests("/sdk/api/response/130").size
        // The same transaction, SP_24, is verified twice in a row.
        verifier.verify(listOf(UnfinishedTransaction("SP_24", "gem_60")), null)
        verifier.verify(listOf(UnfinishedTransaction("SP_24", "gem_60")), null)
        // Only one request to /sdk/api/response/130 goes out at first, because the second call
        // arrives while the first is still running.
        until { server.requests("/sdk/api/response/130").size == before + 1 }
        // Moving the looper 31 seconds lets the retry run, which sends the second request, so the
        // count reaches before + 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)) // the verifier's retry
        until { server.requests("/sdk/api/response/130").size == before + 2 }
    }

    /** A not yet succeeded transaction of [version], as a verify reply leaves it. */
    private fun pending(orderSn: String, productId: String, version: String): Pair<UnfinishedTransaction, ChargeVerifier.ChargeResult> {
        // The result carries the logged-in uid, the order number, the version and the product id;
        // a not-yet-logged-in uid would throw at !!.
        val result = ChargeVerifier.ChargeResult(SdkCore.loginState.uid.value!!, false, 2, "", orderSn, 2, null, true, version, productId)
        // updateFrom copies the result into the transaction, and both are returned so dispatch can
        // take the matching pair.
        return UnfinishedTransaction(orderSn, productId).apply { updateFrom(result) } to result
    }

    @Test
    fun aNewerVersionWaitingBehindTheFirstIsNotifiedOnceTheFirstIsFinished() {
        loggedIn()
        val notifier = ChargeManager().recoveryManager
        val (first, r1) = pending("SP_23a", "p23", "1")
        val (second, r2) = pending("SP_23b", "p23", "2")
        // Version 1 of product p23 is delivered as soon as it is dispatched.
        notifier.dispatch(first, r1)
        until { delivered("SP_23a") }
        // Version 2 of the same product is held while version 1 is still unfinished, so after 500
        // ms it has not been delivered.
        notifier.dispatch(second, r2)
        Launcher.settle(500)
        assertFalse(delivered("SP_23b"))
        // Finishing SP_23a releases the waiting version 2.
        notifier.completeOrder("SP_23a")
        until { delivered("SP_23b") }
    }

    @Test
    fun versionTenAfterVersionNineIsNotified() {
        loggedIn()
        val (tran, result) = pending("SP_36", "p36", "10")
        // The filter key for this uid and product stores "9" as the last finished version; as text
        // "10" sorts before "9", so this checks that the versions are compared as numbers.
        MmkvStore.getStore().putString(CacheKeys.filterKey(result.uid, "p36"), "9") // version 9 was finished before
        ChargeManager().recoveryManager.dispatch(tran, result)
        until { delivered("SP_36") }
    }
}
