/*
 * Checks that a start picks up the session an earlier run stored in MMKV instead of logging in
 * again. storeEarlierSession logs in as a guest straight against the test server and parses the
 * custom_token from the reply. It writes that session under user_apkself, optionally with a te
 * expiry in seconds. The tests run in name order and share GameHost's server, so the login count
 * seen in the first test includes only that helper's own request.
 */
package com.pridavo.sdk.business.login1

import com.fenveto.en.GameHost
import com.pridavo.sdk.common.storage.MmkvStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** A start that finds the session an earlier run of the app stored (user_<channel> in MMKV). */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StoredSessionTest {
    private val server get() = GameHost.server

    /** The session of the earlier run: its login's custom_token, with the token's expiry (seconds) as given. */
    private fun storeEarlierSession(tokenExpires: Long? = null): JSONObject {
        val c = URL("http://127.0.0.1:${server.port}/sdk/user1/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("type=guest&did=earlier-run".toByteArray()) }
        // The reply's content.custom_token is itself a JSON string, so it is parsed a second time;
        // its u and tk fields are what the SDK must hand back.
        val session = JSONObject(JSONObject(c.inputStream.reader().readText()).getJSONObject("content").getString("custom_token"))
        // With no expiry given, te stays as the server sent it.
        tokenExpires?.let { session.put("te", it) }
        MmkvStore.getStore().putString("user_apkself", session.toString(), true)
        return session
    }

    private fun logins() = server.requests("/sdk/user1/login")

    @Test
    fun a_secondStartUsesTheCachedToken() {
        GameHost.start()
        val session = storeEarlierSession()
        GameHost.script("init")
        val login = JSONObject(GameHost.await("sdk_login"))
        assertEquals(session.getString("u") to session.getString("tk"), login.getString("account") to login.getString("token"))
        // The single recorded login is the helper's own, so the SDK answered from the cache
        // without sending one.
        assertEquals("no login request but the earlier run's", 1, logins().size)
    }

    @Test
    fun b_expiredTokenIsRefreshed() {
        // Logs out first so the next login call does not reuse the session already held in memory.
        GameHost.script("logout", """{"isCB":1}""")
        GameHost.await("sdk_logout")
        // Expired 60 seconds ago, which forces a refresh.
        val session = storeEarlierSession(tokenExpires = System.currentTimeMillis() / 1000 - 60)
        // Counting sdk_login messages first makes await wait for a new one rather than return the
        // earlier test's.
        val seen = GameHost.sent("sdk_login").size
        GameHost.script("login")
        val login = JSONObject(GameHost.await("sdk_login", seen))
        assertEquals(session.getString("tk"), login.getString("token"))
        // The refresh is a login of type token that carries the stored tk.
        assertEquals("token" to session.getString("tk"), logins().last().params.let { it["type"] to it["token"] })
        val stored = JSONObject(MmkvStore.getStore().getString("user_apkself")!!)
        // After the refresh, the stored te lies in the future.
        assertEquals(true, stored.getLong("te") > System.currentTimeMillis() / 1000)
    }
}
