/*
 * Tests core SDK parts inside a started AppActivity: event-bus ordering and state rules, observers
 * and waits, the task runner, random ids, the MMKV store, the native encoding and HTTP reply
 * handling. A lazily started local HttpServer is set as the JVM's HTTP proxy, so requests to URLs
 * built from SdkCore's host arrive at it. It records every hit and answers by path. answer turns
 * the callback APIs into a blocking call with a 20-second limit, which lets the HTTP tests assert
 * in sequence.
 */
package com.pridavo.sdk.common

import android.os.Looper
import com.cocos.game.AppActivity
import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.SessionHelper
import com.pridavo.sdk.common.event.CallbackHandler
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.GlobalEventHub
import com.pridavo.sdk.common.event.HandlerProvider
import com.pridavo.sdk.common.executor.MainThreadExecutor
import com.pridavo.sdk.common.executor.TaskRunner
import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.encryptWithActivity
import com.pridavo.sdk.common.util.randomAlphanumeric
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.launcher.Launcher
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

/** The SDK core under the started app: bus rules, the store, HTTP checks against a tiny local server (the proxy), natives. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The host is stored without its port, so region prefixes can be compared directly.
     */
    data class Hit(val host: String, val path: String, val body: String)

    companion object {
        /**
         * The server thread appends while the test thread reads, hence a copy-on-write list.
         */
        val hits = CopyOnWriteArrayList<Hit>()

        /** Answers by path (and region sub-domain); the app's own requests get 404. */
        val server: HttpServer by lazy {
            // Port 0 lets the system pick a free loopback port.
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { ex ->
                    val host = (ex.requestURI.host ?: ex.requestHeaders.getFirst("Host")).substringBefore(':')
                    val path = ex.requestURI.path
                    // The body is kept so the region test can check that the resent request
                    // matches the first.
                    hits += Hit(host, path, ex.requestBody.readBytes().decodeToString())
                    val (status, body) = when (path) {
                        "/core/ok" -> 200 to """{"ret":1}"""
                        "/core/zero" -> 200 to """{"ret":0}"""
                        "/core/text" -> 200 to "text"
                        "/core/moved" -> 302 to ""
                        "/core/region" -> 200 to if (host.startsWith("eu-")) """{"ret":1,"at":"eu"}"""
                            else """{"ret":1,"content":{"redirect_api_region":"eu"}}"""
                        else -> 404 to "missing"
                    }
                    // The 302 points at /core/ok, so following it yields {"ret":1}.
                    if (status == 302) ex.responseHeaders.add("Location", "/core/ok")
                    val bytes = body.toByteArray()
                    // -1 tells HttpServer there is no body, for the empty 302 reply.
                    ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
                    ex.close()
                }
                start()
                // Set after start() because the port is known only then, which sends every later
                // plain-HTTP connection through this server.
                System.setProperty("stardust.protocol", "http")
                System.setProperty("http.proxyHost", "127.0.0.1")
                System.setProperty("http.proxyPort", address.port.toString())
            }
        }
    }

    private val bus get() = GlobalEventHub.bus
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Registers the given handlers on the bus under one anonymous provider.
     */
    private fun join(vararg h: EventHandler<*, *>) =
        bus.registerManager(object : HandlerProvider { override fun getHandlers() = h.toList() })

    @Before
    fun start() {
        // Touching server starts it and sets the proxy before the activity makes any request.
        server
        Robolectric.buildActivity(AppActivity::class.java).setup()
        Launcher.settle(300)
    }

    @Test
    fun aCallWaitsForItsStatesAndForThePreviousReply() {
        val calls = mutableListOf<String>()
        val replies = mutableListOf<String>()
        // withEvents(9002) holds calls to 9001 until event 9002 has fired.
        join(CallbackHandler(9001, { _, d: String, _ -> calls += d }).withEvents(9002))
        GlobalEventHub.postRequest(9001, "a") { ret, _, d: String? -> replies += "$ret $d" }
        assertEquals(listOf<String>(), calls)
        // sync = true delivers on this thread, so a is handled before the next line.
        GlobalEventHub.sendAsync(9002, sync = true)
        assertEquals(listOf("a"), calls)
        // b is held until a has been answered, even though 9002 is now active.
        GlobalEventHub.postRequest(9001, "b") { ret, _, d: String? -> replies += "$ret $d" }
        assertEquals(listOf("a"), calls)
        // Answering a lets b through, but b's dispatch is posted to the main looper, hence idle()
        // before checking.
        GlobalEventHub.postCallback(9001, 1, ResultCode.Success.ordinal, "A")
        idle()
        assertEquals(listOf("a", "b"), calls)
        // Only a got a reply; b was handled but never answered.
        assertEquals(listOf("1 A"), replies)
    }

    @Test
    fun aFailedInitOrLoginIsNotMarkedActive() {
        val logins = mutableListOf<Int>()
        // Init and Login take priority 0; Login waits for Init.
        join(CallbackHandler(9011, { _, _: Unit, _ -> }, 0),
            CallbackHandler(9012, { id, _: Unit, _ -> logins += id }, 0).withEvents(9011),
            CallbackHandler(9013, { _, _: Unit, _ -> }))
        GlobalEventHub.postListener(9011) { _, _, _: Any? -> }
        GlobalEventHub.postCallback(9011, 0, ResultCode.Fail.ordinal)
        GlobalEventHub.postListener(9012) { _, _, _: Any? -> }
        assertFalse(bus.isActive(9011))
        assertEquals(listOf<Int>(), logins)
        GlobalEventHub.postListener(9011) { _, _, _: Any? -> }
        // A successful reply marks 9011 active and releases the held 9012 call.
        GlobalEventHub.postCallback(9011, 1, ResultCode.Success.ordinal)
        assertTrue(bus.isActive(9011))
        assertEquals(listOf(9012), logins)
        // Without a priority a failed reply is broadcast too.
        GlobalEventHub.postListener(9013) { _, _, _: Any? -> }
        GlobalEventHub.postCallback(9013, 0, ResultCode.Fail.ordinal)
        assertTrue(bus.isActive(9013))
    }

    @Test
    fun observersCountDeliveriesAndEachWaitEndsOnce() {
        val seen = mutableListOf<String>()
        // Observes at most 2 deliveries: the first gets the real id, the second gets -1 as its id,
        // and the third, c, is dropped.
        val id = bus.observeTimes<String>(2) { i, d, _ -> seen += "$i $d" }
        listOf("a", "b", "c").forEach { GlobalEventHub.sendAsync(id, it, sync = true) }
        assertEquals(listOf("$id a", "-1 b"), seen)
        val waits = mutableListOf<String>()
        // Both waits on 9021 end true when it fires, and 9022 ends false once its 2-second wait
        // runs out.
        bus.waitFor(9021, 2) { waits += "first $it" }
        bus.waitFor(9021, 2) { waits += "second $it" }
        bus.waitFor(9022, 2) { waits += "other $it" }
        GlobalEventHub.sendAsync(9021, sync = true)
        // Idling 3 seconds passes the 2-second wait, so the 9022 wait must end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // 9021 has already fired, so a later wait ends true at once.
        bus.waitFor(9021, 2) { waits += "late $it" }
        assertEquals(listOf("first true", "second true", "other false", "late true"), waits)
    }

    @Test
    fun aCallNobodyHandlesIsAnsweredAtOnce() {
        var answer: Triple<Int, String, Any?>? = null
        // With no handler for 9031, the callback runs before postRequest returns, with ret 0 and
        // the Unknown text.
        GlobalEventHub.postRequest(9031, "x") { ret, msg, d: Any? -> answer = Triple(ret, msg, d) }
        assertEquals(Triple(0, AppConfigLoader.getLocalizedText(ResultCode.Unknown), null), answer)
    }

    @Test
    fun aRunnerWhoseTaskThrowsRunsOnTheNextStart() {
        var runs = 0
        // Each start runs the throwing task once, and the exception surfaces from idle(); a second
        // start still runs, so runs reaches 2.
        val runner = TaskRunner(1.seconds, MainThreadExecutor.instance) { runs++; throw IllegalStateException("run $runs") }
        repeat(2) {
            runner.start()
            assertTrue(runCatching { idle() }.isFailure)
        }
        assertEquals(2, runs)
    }

    @Test
    fun randomIdsDrawnInTheSameMillisecondDiffer() {
        // Twenty 16-character ids drawn back to back must all differ.
        assertEquals(20, List(20) { randomAlphanumeric(16) }.toSet().size)
    }

    @Test
    fun storeValuesReadBackAndThePersistFormMirrorsTheFullKey() {
        val store = MmkvStore.getStore()
        store.putString("core_s", "v", true)
        store.putInt("core_i", 7)
        // 1 shl 40 lies outside Int range, so a long read back intact shows no truncation.
        store.putLong("core_l", 1L shl 40)
        store.putBool("core_b", true)
        assertEquals("v", store.getString("core_s"))
        assertEquals(7, store.getInt("core_i"))
        assertEquals(1L shl 40, store.getLong("core_l"))
        assertTrue(store.getBool("core_b"))
        val end = System.currentTimeMillis() + 10000
        // Polls every 20 ms for up to 10 seconds, since the persisted fl_dft# copy may appear
        // later than the in-memory value.
        while (store.getPrefs().getString("fl_dft#core_s", null) == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("v", store.getPrefs().getString("fl_dft#core_s", null))
    }

    @Test
    fun nativeEncodingRoundTripsThroughTheServerListParser() {
        // A value encoded with encryptWithActivity after an x: prefix parses back to its
        // comma-separated hosts, and input that cannot be decoded gives an empty list.
        assertEquals(listOf("h1", "h2"), ApiRequest.parseServerList("x:" + encryptWithActivity("v_^h1,h2")))
        assertEquals(listOf<String>(), ApiRequest.parseServerList("x:%%"))
    }

    private fun answer(send: ((HttpError?, HttpResult?) -> Unit) -> Unit): Pair<HttpError?, HttpResult?> {
        // The queue carries the reply from whichever thread calls back; after 20 seconds with no
        // reply, the test fails.
        val q = LinkedBlockingQueue<Pair<HttpError?, HttpResult?>>()
        send { e, r -> q.put(e to r) }
        return q.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
    }

    private fun api(path: String) = answer { done ->
        ApiRequest.request(HttpRequest("POST", SdkCore.buildAppUrl(path)), mapOf("k" to "v"), 0) { e, r, _ -> done(e, r) }
    }

    @Test
    fun apiRepliesAreCheckedForStatusAndRet() {
        // An HTTP status error carries that status as its code, while ret 0 and a non-JSON body
        // both give -1.
        assertEquals(404, api("/core/missing").first?.code)
        assertEquals(-1, api("/core/zero").first?.code)
        assertEquals(-1, api("/core/text").first?.code)
        assertNull(api("/core/ok").first)
    }

    @Test
    fun a302IsFollowedOnlyWhenTheRequestAsks() {
        // ApiRequest follows the 302 and returns the /core/ok body without error.
        val (e, r) = api("/core/moved")
        assertNull(e)
        assertEquals("""{"ret":1}""", r!!.data.toString())
        // The bare HttpClient executor returns the 302 itself.
        val (e2, r2) = answer { done -> HttpClient.executor.execute(HttpRequest("GET", SdkCore.buildAppUrl("/core/moved")), done) }
        assertNull(e2)
        assertEquals(302, r2!!.status)
    }

    @Test
    fun aRegionRedirectIsStoredAndTheSameBodyResentThere() {
        val (e, r) = answer { done ->
            ApiRequest.requestRedirect("/core/region", SessionHelper.getHttpClient(), HttpRequest("POST", ""), mapOf("k" to "v"), 0) { e, r, _ -> done(e, r) }
        }
        assertNull(e)
        assertEquals("""{"ret":1,"at":"eu"}""", r!!.data.toString())
        assertEquals("eu", MmkvStore.getStore().getString("region_redirect_common"))
        val sent = hits.filter { it.path == "/core/region" }
        assertEquals("eu-" + SdkCore.host.value, sent.last().host)
        assertEquals(sent.first().body, sent.last().body)
    }
}
