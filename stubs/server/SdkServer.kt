// Stand-in for the SDK's server (the publisher's API reached at [<sub>-]<API host>), for tests and
// the launcher only. A small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1;
// the app reaches it as an HTTP proxy (http.proxyHost/http.proxyPort, stardust.protocol=http), so
// requests arrive with an absolute URI or a Host header. Replies are computed from the request and
// the server's own state. Encoded `content.data` lists use the native stand-in's plain Base64.
// Orders stay unpaid: only a test's own call to markPaid pays one.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SdkServer {
    /** One request as it arrived, with the reply it got. */
    data class Received(
        val method: String, val host: String, val path: String,
        val params: Map<String, String>, val status: Int, val reply: String
    )

    /** One GET event upload (/flowsdk/..., /flowapp/event): the decoded `x` JSON. */
    data class Event(val path: String, val data: JsonObject?, val raw: String) {
        val name: String? get() = data?.get("event")?.let { (it as? JsonPrimitive)?.content }
    }

    data class Product(
        val id: String, val type: Int, val money: String, val name: String, val desc: String,
        val num: String, val currency: String, val gameIds: List<String>
    )

    class User(val uid: String, val region: String, val regTime: Long, val token: String) {
        val links = linkedSetOf<String>()
        var deleted = false
        var transferData: String? = null
    }

    /** state: "unpaid", "paid", "cancelled" or "notified" (delivered, reported by modNotify). */
    class Order(
        val orderSn: String, val uid: String?, val did: String?, val product: Product,
        val ext: String?, val roleId: String?, val scheme: String, val bonus: Boolean
    ) {
        @Volatile var state = "unpaid"
    }

    class Transfer(val id: String, var pwd: String, val uid: String, var roleId: String?, var roleName: String?) {
        var loginToken: String? = null
        var used = false
    }

    // ---- settings: plain values of the stand-in ----
    @Volatile var verbose = false
    /** The app's API host setting; a "<sub>-" before it names the sub-domain (region, channel). */
    var apiHost = "api.example.invalid"
    /** Region given to users whose login arrived without a region sub-domain. */
    var region = "us"
    var country = "US"
    /** When set, signed POSTs whose `sign` doesn't match md5(sorted k=v + signKey) get ret 0. */
    var signKey: String? = null
    /** Deep-link scheme of the payment page's return when the order's `package` can't be read. */
    var appScheme = "com.fenveto.en"
    /** Config values added to (or replacing) the computed ones, e.g. "server_opening". */
    val config = mutableMapOf<String, String>()
    /** Login notice sent by /sdk/user/info when set. */
    var notice: String? = null
    var noticeTitle = ""
    var forceNotice = false
    /** Popups of /sdk/api/popup by type (1 login, 2 charge, 3 review): text, image URL, link URL. An image
     *  "/img/<rrggbb>.png" is served by this server (a small PNG of that colour) at the host asked. */
    val popups = mutableMapOf(3 to Triple("Enjoying the game? Tell others in a review!", "", ""))
    /** Leaderboard rows of the /sdk/api/lb/ endpoints, by uid (tests may add rows of other players). */
    class LbRow(val uid: String, var name: String = "", var score: Int = 0) { var photo = ""; var country = "" }
    val leaderboard = linkedMapOf<String, LbRow>()
    /** Down events offered by /sdk/api1/down: name -> (version, data). */
    val downEvents = mutableMapOf<String, Pair<String, String>>()
    val products = mutableListOf(
        Product("gem_60", 1, "0.99", "60 Gems", "A pouch of 60 gems", "60", "USD", listOf("1")),
        Product("gem_330", 1, "4.99", "330 Gems", "A chest of 330 gems", "330", "USD", listOf("2")),
    )

    // ---- state ----
    private val lock = Any()
    private val users = linkedMapOf<String, User>()
    private val byDid = mutableMapOf<String, String>()
    private val byToken = mutableMapOf<String, String>()
    private val byAccount = mutableMapOf<String, String>() // "gg:<id_token>" / "fb:<access_token>" -> uid
    private val transfers = linkedMapOf<String, Transfer>()
    private val orders = linkedMapOf<String, Order>()
    private val unread = mutableMapOf<String, Int>()
    private var seq = 100000L
    private val received = CopyOnWriteArrayList<Received>()
    private val events = CopyOnWriteArrayList<Event>()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    val port: Int get() = server?.address?.port ?: -1

    fun start(port: Int = 0): SdkServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "sdk-server").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- calls for tests and the launcher ----

    /** Pays an unpaid order. Nothing else pays one. */
    fun markPaid(orderSn: String): Boolean = synchronized(lock) {
        val o = orders[orderSn] ?: return false
        if (o.state != "unpaid") return false
        o.state = "paid"
        true
    }

    /** Grants a paid bonus order to a user; /sdk/api/bonus lists it until modNotify. */
    fun grantBonus(uid: String, productId: String): String = synchronized(lock) {
        val p = products.first { it.id == productId }
        val o = Order(newOrderSn(users[uid]?.region ?: region), uid, null, p, null, null, appScheme, true)
        o.state = "paid"
        orders[o.orderSn] = o
        o.orderSn
    }

    /** Sets the unread customer-service messages of a role (read by the unread-dot address). */
    fun setUnread(roleId: String, count: Int) = synchronized(lock) { unread[roleId] = count }

    fun requests(path: String? = null): List<Received> = received.filter { path == null || it.path == path }
    fun events(path: String? = null): List<Event> = events.filter { path == null || it.path == path }
    fun orders(): List<Order> = synchronized(lock) { orders.values.toList() }
    fun order(orderSn: String): Order? = synchronized(lock) { orders[orderSn] }
    fun users(): List<User> = synchronized(lock) { users.values.toList() }

    // ---- HTTP ----

    private class Reply(val status: Int, val body: String, val type: String, val location: String? = null,
                        val bytes: ByteArray = body.toByteArray(Charsets.UTF_8))

    private fun handle(ex: HttpExchange) {
        var reply: Reply
        val method = ex.requestMethod
        val uri = ex.requestURI
        val host = (uri.host ?: ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = uri.path ?: "/"
        var params = emptyMap<String, String>()
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            params = parseForm(uri.rawQuery) + parseForm(body)
            reply = synchronized(lock) { route(method, host, path, params) }
        } catch (t: Throwable) {
            reply = Reply(500, "server error: $t", "text/plain; charset=utf-8")
        }
        received += Received(method, host, path, params, reply.status, reply.body)
        if (verbose) {
            val shown = if (reply.body.length > 300) reply.body.take(300) + "…" else reply.body
            val loc = reply.location?.let { " Location: $it" } ?: ""
            println("[sdk-server] $method $host$path -> ${reply.status}$loc ${shown.replace('\n', ' ')}")
        }
        val bytes = reply.bytes
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(method: String, host: String, path: String, p: Map<String, String>): Reply {
        val route = path.trimEnd('/')
        if (route.startsWith("/flowsdk/") || route == "/flowapp/event") {
            val raw = p["x"] ?: ""
            val data = runCatching { Json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
            events += Event(route, data, raw)
            return json(buildJsonObject { put("ret", 1) })
        }
        when (route) {
            "/proxygo/sdk/api/getTime1" -> return Reply(200, now().toString(), "text/plain; charset=utf-8")
            "/cs/dot" -> return json(buildJsonObject { put("ret", if ((unread[p["to"]] ?: 0) > 0) 1 else 0) })
            "/cs/page" -> {
                p["role_id"]?.let { unread[it] = 0 }
                return html("Customer service", "<p>Role ${esc(p["role_id"])} (${esc(p["role_name"])}), user ${esc(p["user_id"])}.</p><p>No open tickets.</p>")
            }
            "/faq" -> return html("FAQ", "<p>Questions and answers of app ${esc(p["app_id"])}.</p>")
            "/pay/page" -> return payPage(p["order_sn"])
            "/pay/return", "/pay/cancel" -> {
                val o = orders[p["order_sn"]] ?: return Reply(404, "no order", "text/plain")
                if (route == "/pay/cancel" && o.state == "unpaid") o.state = "cancelled"
                val ret = when (o.state) { "paid", "notified" -> 1; "cancelled" -> 2; else -> 3 }
                return Reply(302, "", "text/plain", "${o.scheme}://ty?ret=$ret&order_sn=${o.orderSn}")
            }
            else -> Regex("/img/([0-9a-fA-F]{6})\\.png").matchEntire(route)?.let { return png(it.groupValues[1].toInt(16)) }
        }
        if (!route.startsWith("/sdk/")) return Reply(404, "not found", "text/plain")
        val key = signKey
        if (method == "POST" && key != null) {
            val signStr = p.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("") { "${it.key}=${it.value}" }
            if (md5(signStr + key) != p["sign"]) return fail(0, "sign invalid")
        }
        return api(route, host, p)
    }

    private fun api(route: String, host: String, p: Map<String, String>): Reply {
        val time = p["time"] ?: ""
        val caller = p["token"]?.let { byToken[it] }?.let { users[it] }
        return when (route) {
            "/sdk/api/config" -> ok(buildJsonObject {
                for ((k, v) in configValues(host, p["app_id"] ?: "")) put(k, v)
            })
            "/sdk/user1/login" -> login(p, host)
            "/sdk/user1/gg_web" -> {
                // Google's redirect after its sign-in page: the code stands for the account; the browser is sent to the
                // app with the state the sign-in was started with.
                val code = p["code"]
                // The authorization code is turned into the id token "gg.<code>" directly, unlike
                // Google's OAuth flow, where the code must be exchanged at Google's token endpoint
                // for an id token.
                val query = (if (code.isNullOrEmpty()) "ret=0" else "ret=1&id_token=gg.$code") +
                    (p["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: "")
                Reply(302, "", "text/plain", "$appScheme://gg_web?$query")
            }
            "/sdk/user1/token" -> {
                val u = caller ?: return fail(0, "token invalid")
                ok(buildJsonObject { put("custom_token", customToken(u, false)) })
            }
            "/sdk/user1/link" -> {
                val u = caller ?: return fail(0, "token invalid")
                val type = p["type"] ?: return fail(0, "type missing")
                val cred = p["id_token"] ?: p["access_token"] ?: return fail(0, "credential missing")
                val owner = byAccount["$type:$cred"]
                if (owner != null && owner != u.uid) return fail(2, "account linked to another user")
                byAccount["$type:$cred"] = u.uid
                u.links += type
                ok(buildJsonObject { put("custom_token", customToken(u, false)) })
            }
            "/sdk/user1/unlink" -> {
                val u = caller ?: return fail(0, "token invalid")
                val type = p["type"] ?: return fail(0, "type missing")
                byAccount.entries.removeIf { it.value == u.uid && it.key.startsWith("$type:") }
                u.links -= type
                ok(buildJsonObject { put("links", u.links.joinToString(",")) })
            }
            "/sdk/user1/del" -> {
                val u = caller ?: return fail(0, "token invalid")
                u.deleted = true
                byToken.values.removeIf { it == u.uid }
                byDid.values.removeIf { it == u.uid }
                byAccount.values.removeIf { it == u.uid }
                ok(buildJsonObject { })
            }
            "/sdk/user/token" -> {
                val u = caller ?: return fail(0, "token invalid")
                ok(buildJsonObject {
                    put("api_region", u.region); put("country", country)
                    put("firebase_custom_token", "fct-" + md5(u.uid).take(16)); put("time", now())
                })
            }
            "/sdk/user/info" -> {
                val u = caller ?: return fail(0, "token invalid")
                ok(buildJsonObject {
                    put("data", encode(listOf(time, "1")))
                    put("api_region", u.region); put("country", country); put("token", u.token)
                    notice?.let { put("notice", it); put("notice_title", noticeTitle) }
                    put("is_force_notice", if (forceNotice) 1 else 0)
                })
            }
            "/sdk/user3/transfer_get" -> {
                val u = caller ?: return fail(0, "token invalid")
                var t = transfers.values.firstOrNull { it.uid == u.uid && !it.used }
                if (t == null) {
                    t = Transfer((10000000 + ++seq).toString(), randomHex(6), u.uid, p["role_id"], p["role_name"])
                    transfers[t.id] = t
                } else if (p["force"] == "1") t.pwd = randomHex(6)
                p["role_id"]?.let { t.roleId = it }
                p["role_name"]?.let { t.roleName = it }
                ok(buildJsonObject { put("data", encode(listOf(t.id, t.pwd))) })
            }
            "/sdk/user3/transfer_check" -> {
                val t = transfers[p["transfer_id"]]
                if (t == null || t.pwd != p["transfer_pwd"]) return fail(2, "id or password wrong")
                if (t.used) return fail(3, "transfer used")
                val tk = "tr" + randomHex(16)
                t.loginToken = tk
                ok(buildJsonObject { put("token", tk); put("role_id", t.roleId); put("role_name", t.roleName) })
            }
            "/sdk/user3/transfer_login" -> {
                val t = transfers.values.firstOrNull { it.loginToken != null && it.loginToken == p["token"] }
                    ?: return fail(2, "transfer token invalid")
                if (t.used) return fail(3, "transfer used")
                val u = users[t.uid]?.takeIf { !it.deleted } ?: return fail(4, "user gone")
                t.used = true
                p["did"]?.let { byDid[it] = u.uid }
                ok(buildJsonObject { put("custom_token", customToken(u, false)) })
            }
            "/sdk/user3/transfer_token" -> ok(buildJsonObject { put("data", encode(listOf(host, region))) })
            "/sdk/user3/transfer_save" -> {
                val u = caller ?: return fail(0, "token invalid")
                u.transferData = p["data"]
                ok(buildJsonObject { })
            }
            "/sdk/user3/transfer_load" -> {
                val u = caller ?: return fail(0, "token invalid")
                ok(buildJsonObject { put("data", u.transferData) })
            }
            "/sdk/api/product" -> {
                val version = "v" + Integer.toHexString(products.hashCode())
                if (p["version"] == version) return json(buildJsonObject { put("ret", 2); put("version", version) })
                json(buildJsonObject {
                    put("ret", 1); put("version", version)
                    put("content", JsonArray(products.map { pr ->
                        buildJsonObject {
                            put("id", pr.id); put("type", pr.type); put("money", pr.money); put("name", pr.name)
                            put("desc", pr.desc); put("num", pr.num); put("currency", pr.currency)
                            put("game_ids", JsonArray(pr.gameIds.map { JsonPrimitive(it) }))
                        }
                    }))
                })
            }
            "/sdk/api/request" -> {
                val pid = p["product_id"]
                val product = if (!pid.isNullOrEmpty()) products.firstOrNull { it.id == pid }
                else products.firstOrNull { p["game_product_id"] in it.gameIds }
                if (product == null) return fail(0, "product not found")
                val scheme = runCatching {
                    String(Base64.getDecoder().decode(p["package"]!!), Charsets.UTF_8).split(',')[1]
                }.getOrNull()?.takeIf { it.isNotEmpty() } ?: appScheme
                val o = Order(newOrderSn(caller?.region ?: region), caller?.uid, p["did"], product, p["ext"], p["role_id"], scheme, false)
                orders[o.orderSn] = o
                ok(buildJsonObject {
                    put("data", encode(listOf(o.orderSn, product.type.toString(), time)))
                    put("extra", buildJsonObject { put("url", "http://$host/pay/page?order_sn=${o.orderSn}"); put("o", "0") })
                    put("product_id", product.id)
                })
            }
            "/sdk/api/unfinish" -> {
                val list = orders.values.filter {
                    !it.bonus && it.state == "paid" && caller != null && it.uid == caller.uid &&
                        (p["order_sn"].isNullOrEmpty() || it.orderSn == p["order_sn"])
                }
                ok(buildJsonObject { put("data", encode(listOf(time) + list.flatMap { listOf(it.orderSn, it.product.id) })) })
            }
            "/sdk/api/bonus" -> {
                val list = orders.values.filter { it.bonus && it.state == "paid" && caller != null && it.uid == caller.uid }
                ok(buildJsonObject { put("data", encode(listOf(time) + list.flatMap { listOf(it.orderSn, it.product.id) })) })
            }
            "/sdk/api/response/130" -> {
                // The verify request names no order: the latest paid order of the device, else its latest order.
                val mine = orders.values.filter { it.did != null && it.did == p["did"] }
                val o = orders[p["order_sn"]] ?: mine.lastOrNull { it.state == "paid" } ?: mine.lastOrNull()
                    ?: return fail(0, "order not found")
                val status = when (o.state) { "notified" -> 1; "paid" -> 2; else -> 3 }
                ok(buildJsonObject {
                    put("data", encode(listOf(o.product.type.toString(), status.toString(), time)))
                    put("has_notify_url", false); put("ext", o.ext); put("order_sn", o.orderSn); put("product_id", o.product.id)
                })
            }
            "/sdk/api/modNotify" -> {
                val o = orders[p["order_sn"]] ?: return fail(0, "order not found")
                if (o.state == "paid") o.state = "notified"
                if (o.state != "notified") return fail(0, "order ${o.state}")
                ok(buildJsonObject { put("order_sn", o.orderSn) })
            }
            "/sdk/api/popup" -> {
                // code 1: show this popup; 2: none of this type to show.
                val pop = popups[p["type"]?.toIntOrNull()] ?: return ok(buildJsonObject { put("code", 2) })
                val image = if (pop.second.startsWith("/")) "http://$host${pop.second}" else pop.second
                ok(buildJsonObject { put("code", 1); put("text", pop.first); put("image", image); put("url", pop.third) })
            }
            "/sdk/api/lb/score", "/sdk/api/lb/user" -> {
                val u = caller ?: return fail(0, "token invalid")
                val row = leaderboard.getOrPut(u.uid) { LbRow(u.uid) }
                // A score counts only when it beats the user's best.
                p["score"]?.toIntOrNull()?.let { row.score = maxOf(row.score, it) }
                p["name"]?.let { row.name = it }
                p["photo"]?.let { row.photo = it }
                p["country"]?.let { row.country = it }
                ok(buildJsonObject { })
            }
            "/sdk/api/lb/query" -> {
                val u = caller ?: return fail(0, "token invalid")
                val board = leaderboard.values.sortedByDescending { it.score }
                val size = p["size"]?.toIntOrNull()?.coerceAtLeast(1) ?: 10
                val rank = p["rank"]?.toIntOrNull() ?: 0
                val up = p["up"] == "1"
                val mine = board.indexOfFirst { it.uid == u.uid } + 1
                // rank 0 asks for the first page: `before` rows above the caller, or the top when -1.
                // Otherwise the page above (up) or below that rank.
                val first = when {
                    rank == 0 -> if ((p["before"]?.toIntOrNull() ?: -1) >= 0 && mine > 0) maxOf(1, mine - p["before"]!!.toInt()) else 1
                    up -> maxOf(1, rank - size)
                    else -> rank + 1
                }
                val last = if (rank > 0 && up) rank - 1 else first + size - 1
                ok(buildJsonObject {
                    put("list", JsonArray(board.withIndex().filter { it.index + 1 in first..last }.map { (i, r) ->
                        buildJsonObject {
                            put("rank", i + 1); put("uid", r.uid); put("name", r.name); put("photo", r.photo)
                            put("country", r.country); put("score", r.score)
                        }
                    }))
                })
            }
            "/sdk/api1/down" -> {
                val known = runCatching { Json.parseToJsonElement(p["events"] ?: "{}") as JsonObject }.getOrNull() ?: JsonObject(emptyMap())
                ok(buildJsonObject {
                    for ((name, vd) in downEvents) {
                        val have = (known[name] as? JsonPrimitive)?.content
                        if (have == null || have < vd.first) put(name, buildJsonObject { put("v", vd.first); put("d", vd.second) })
                    }
                })
            }
            else -> Reply(404, "not found", "text/plain")
        }
    }

    private fun login(p: Map<String, String>, host: String): Reply {
        val type = p["type"] ?: return fail(0, "type missing")
        var regNew = false
        val user: User = when (type) {
            "guest" -> {
                val did = p["did"] ?: return fail(0, "did missing")
                byDid[did]?.let { users[it] } ?: newUser(host).also { byDid[did] = it.uid; regNew = true }
            }
            "gg", "fb" -> {
                val cred = p["id_token"] ?: p["access_token"] ?: return fail(0, "credential missing")
                byAccount["$type:$cred"]?.let { users[it] } ?: newUser(host).also {
                    byAccount["$type:$cred"] = it.uid; it.links += type; regNew = true
                }
            }
            "token" -> p["token"]?.let { byToken[it] }?.let { users[it] } ?: return fail(0, "token invalid")
            else -> return fail(0, "login type $type not supported")
        }
        return ok(buildJsonObject { put("custom_token", customToken(user, regNew)) })
    }

    private fun newUser(host: String): User {
        val sub = subDomain(host)
        val r = if (sub != null && sub.length == 2) sub else region
        val u = User("u:$r:${country.lowercase()}:${++seq}", r, now(), "tk" + randomHex(24))
        users[u.uid] = u
        byToken[u.token] = u.uid
        return u
    }

    private fun customToken(u: User, regNew: Boolean): String = buildJsonObject {
        put("u", u.uid); put("rt", u.regTime); put("rn", regNew)
        put("tk", u.token); put("te", now() + 30 * 86400)
        put("it", "it" + md5(u.token + now() / 3600).take(24)); put("ite", now() + 3600)
        put("n", ""); put("p", ""); put("e", ""); put("lk", u.links.joinToString(","))
        put("ex", JsonObject(emptyMap()))
    }.toString()

    /** Config values of the stand-in; URLs point back at the host the request came to. */
    fun configValues(host: String, appId: String = ""): Map<String, String> {
        val base = "http://$host"
        return linkedMapOf(
            "float_enable" to "1",
            "review_popup" to "1",
            "user_delete_disable" to "0",
            "faq_url" to "$base/faq?app_id=$appId",
            "game_spirit" to "$base/cs/page?v=1",
            "game_spirit_dot" to "$base/cs/dot?app_id=$appId",
            "cs_url" to "$base/cs/page?v=1",
            "cs_email" to "support@example.invalid",
        ) + config
    }

    private fun payPage(orderSn: String?): Reply {
        val o = orders[orderSn] ?: return Reply(404, "no order", "text/plain")
        val pr = o.product
        return html("Payment", "<p>Order ${esc(o.orderSn)}: ${esc(pr.name)}, ${esc(pr.money)} ${esc(pr.currency)}.</p>" +
            "<p>State: ${o.state}.</p><p><a href=\"/pay/return?order_sn=${o.orderSn}\">Done</a> " +
            "<a href=\"/pay/cancel?order_sn=${o.orderSn}\">Cancel</a></p>")
    }

    // ---- helpers ----

    /** The "<sub>" of "<sub>-<apiHost>", or of a first label "<sub>-<rest>". */
    private fun subDomain(host: String): String? {
        if (host.endsWith("-$apiHost")) return host.removeSuffix("-$apiHost")
        val first = host.substringBefore('.')
        return if (first.contains('-')) first.substringBefore('-') else null
    }

    private fun newOrderSn(region: String) = region.take(2).padEnd(2, 'x') + System.currentTimeMillis() + (++seq)

    /** A `content.data` list as the code decodes it: 2 characters, then Base64 of "<tag>_^a,b,c". */
    private fun encode(list: List<String>): String =
        "v1" + Base64.getEncoder().encodeToString(("sd_^" + list.joinToString(",")).toByteArray(Charsets.UTF_8))

    private fun ok(content: JsonElement) = json(buildJsonObject { put("ret", 1); put("msg", "ok"); put("content", content) })
    private fun fail(ret: Int, msg: String) = json(buildJsonObject { put("ret", ret); put("msg", msg) })
    private fun json(o: JsonObject) = Reply(200, o.toString(), "application/json; charset=utf-8")
    private fun html(title: String, body: String) = Reply(200,
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h3>$title</h3>$body</body></html>",
        "text/html; charset=utf-8")

    /** A 9x16 PNG of one colour. */
    private fun png(rgb: Int): Reply {
        val img = java.awt.image.BufferedImage(9, 16, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 9) for (y in 0 until 16) img.setRGB(x, y, rgb)
        val out = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }
        return Reply(200, "", "image/png", bytes = out.toByteArray())
    }

    private fun esc(s: String?) = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun now() = System.currentTimeMillis() / 1000
    private fun randomHex(n: Int) = UUID.randomUUID().toString().replace("-", "").take(n)
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun parseForm(s: String?): Map<String, String> {
        if (s.isNullOrEmpty()) return emptyMap()
        return s.split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = if (it.contains('=')) it.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }
}
