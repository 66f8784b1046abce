/*
 * Walks the account calls in name order, each test going on from the state the one before left.
 * The calls run from a guest login through linking, user and transfer data, the customer service
 * dot, logouts, Google and Facebook logins, link conflicts, unlinking, switching and custom login,
 * up to deleting the account. Answers come either as JSON messages native sends to the script,
 * read by next, or through SDK callbacks, read by call; both wait by polling. Google and Facebook
 * screens are answered by handing a result intent to the game activity. A @Before step installs a
 * package named com.google.android.gms before every test, so the SDK sees Play services.
 */
package com.pridavo.sdk.business.login1

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import com.cocos.game.AppActivity
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.fenveto.en.GameHost
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.pridavo.sdk.Stardust_DataLogin
import com.pridavo.sdk.Stardust_DataTransferInfo
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.Stardust_TransferInfoOptions
import com.pridavo.sdk.business.SdkCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.launcher.Launcher

/** The account jobs in the order a player meets them; each test goes on from the state the one before left. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LoginJobsTest {
    private val server get() = GameHost.server
    private val app get() = AppActivity.instance

    /**
     * Polls every 100 ms of settled launcher time and fails after 15 seconds of wall-clock time.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Launcher.settle(100)
        }
    }

    /** Runs [action] and waits for the next [key] event native sends. */
    private fun next(key: String, action: () -> Unit): JSONObject? {
        // Counting the key's messages already sent makes await return the first one sent after
        // action; the message is then parsed as JSON.
        val seen = GameHost.sent(key).size
        action()
        return GameHost.await(key, seen)?.let { JSONObject(it) }
    }

    /** Ticks the agreement box of the login-type dialog and taps a type's button (the dialog is found by Robolectric, as its window may belong to an earlier test's window manager). */
    private fun pick(type: String) {
        // Ids are looked up by name in the app's resources.
        val id = { name: String -> app.resources.getIdentifier(name, "id", app.packageName) }
        // Waits until the latest dialog is showing and has the type's button; the agreement box is
        // then ticked before the type button is pressed.
        until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id("btn_yingxiongmaoxiantuan_login_$type")) != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(id("cb_yingxiongmaoxiantuan_login_dialog_checkbox")).performClick()
        dialog.findViewById<View>(id("btn_yingxiongmaoxiantuan_login_$type")).performClick()
    }

    /**
     * Runs [action], then gives the player's answer to the Google or Facebook sign-in screen it opened. Robolectric
     * renews its instrumentation per test method, so the result is handed to the game activity by request code.
     */
    private fun signIn(google: Boolean, code: Int, data: Intent, action: () -> Unit) {
        // Sign-in intents recorded before action let until wait for the one that action opens.
        val intents = if (google) GoogleSignIn.signInIntents else LoginManager.loginIntents
        val seen = intents.size
        action()
        until { intents.size > seen }
        // The result goes to the game activity under the chosen provider's request code.
        shadowOf(app).callOnActivityResult(if (google) 6008 else LoginManager.LOGIN_REQUEST_CODE, code, data)
    }

    /**
     * Wraps a callback-style SDK call; T is the type of the callback's data, and the call blocks
     * by polling until the callback fires.
     */
    private fun <T> call(start: ((Int, String?, T) -> Unit) -> Unit): Triple<Int, String?, T> {
        var result: Triple<Int, String?, T>? = null
        start { code, msg, data -> result = Triple(code, msg, data) }
        until { result != null }
        return result!!
    }

    /**
     * The script's getLinkedList is answered by sdk_linked_list, and its linkedIds come back as
     * JSON text, such as "[]" or "[\"gg\"]".
     */
    private fun linked() = next("sdk_linked_list") { GameHost.script("getLinkedList") }!!.getJSONArray("linkedIds").toString()
    private fun user(uid: String) = server.users().first { it.uid == uid }
    /**
     * A Google answer carries id_token, and a Facebook answer carries access_token.
     */
    private fun google(idToken: String, action: () -> Unit) = signIn(true, Activity.RESULT_OK, Intent().putExtra("id_token", idToken), action)
    private fun facebook(token: String, action: () -> Unit) = signIn(false, Activity.RESULT_OK, Intent().putExtra("access_token", token), action)

    /** The device has Google Play services. */
    @Before
    fun playServices() = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    @Test
    fun a_loginAsGuestFromTheDialog() {
        GameHost.start()
        GameHost.script("init")
        GameHost.await("sdk_inited")
        // The script side reports success as code 0, and the account id is kept in guest for later
        // tests.
        val login = next("sdk_login") { pick("guest") }!!
        assertEquals(0, login.getInt("code"))
        guest = login.getString("account")
        // The token given to the script is the server's token for that user.
        assertEquals(user(guest).token, login.getString("token"))
        assertEquals("guest", server.requests("/sdk/user1/login").last().params["type"])
    }

    @Test
    fun b_getLinkedListOfANewGuestIsEmpty() = assertEquals("[]", linked())

    @Test
    fun c_linkAccountOfAnUnknownTypeFails() {
        // The unknown type "apple" is refused with -1 and "Invalid link type".
        val result = next("link_account") { GameHost.script("linkAccount", """{"type":"apple"}""") }!!
        assertEquals(-1 to "Invalid link type", result.getInt("code") to result.getString("msg"))
    }

    @Test
    fun d_linkAccountGoogle() {
        // google() runs linkAccount inside it, so the sign-in answer is sent only after
        // linkAccount has opened the sign-in screen.
        val result = next("link_account") { google("gg-id-1") { GameHost.script("linkAccount", """{"type":"gg"}""") } }!!
        assertEquals(0, result.getInt("code"))
        // A successful link also sends an updated linked list, now holding just "gg".
        assertEquals("""["gg"]""", GameHost.sent("sdk_linked_list").last()!!.let { JSONObject(it).getJSONArray("linkedIds").toString() })
        assertEquals(setOf("gg"), user(guest).links)
    }

    @Test
    fun e_getUserGivesTheAccount() {
        val u = Stardust_SDK.getUser()
        // The region and country come from the server as "us" and "US".
        assertEquals(listOf(guest, "us", "US"), listOf(u.uid, u.region, u.country))
    }

    @Test
    fun f_getTransferInfoGivesIdAndPassword() {
        val (code, _, info) = call<Stardust_DataTransferInfo?> { Stardust_SDK.getTransferInfo(Stardust_TransferInfoOptions("Hero", "r1", false), it) }
        assertEquals(1, code)
        // The transfer id is 8 characters long and the password 6.
        assertEquals(8 to 6, info!!.id.length to info.pwd.length)
        assertEquals("r1", server.requests("/sdk/user3/transfer_get").last().params["role_id"])
    }

    @Test
    fun g_transferSaveThenLoad() {
        assertEquals(1, call<Any?> { Stardust_SDK.transferSave("level=7", it) }.first)
        // transferLoad gives back the exact string that transferSave stored.
        assertEquals(1 to "level=7", call<String?> { Stardust_SDK.transferLoad(it) }.let { it.first to it.third })
    }

    @Test
    fun h_unreadCustomerServiceMessageIsSignalled() {
        server.setUnread("r1", 2)
        GameHost.script("commitUserInfo", """{"actionType":"EnterGameSuc","roleId":"r1","roleName":"Hero","zoneId":"z1","roleLevel":"3"}""")
        GameHost.await("new_cservice_msg")
        // The dot request names the role in its "to" parameter.
        assertEquals("r1", server.requests("/cs/dot").last().params["to"])
    }

    @Test
    fun ha_unreadMessageOfARoleWhoseIdHasAnAmpersandIsSignalled() {
        server.setUnread("r&2", 1)
        GameHost.script("commitUserInfo", """{"actionType":"EnterGameSuc","roleId":"r&2","roleName":"Hero","zoneId":"z1","roleLevel":"3"}""")
        // The dot call still answers 1 for a role id containing an ampersand.
        assertEquals(1, call<Any?> { Stardust_SDK.getCustomerServiceDot(it) }.first)
    }

    @Test
    fun i_logoutWithCallback() {
        next("sdk_logout") { GameHost.script("logout", """{"isCB":1}""") }
        // After logout getUser reports an empty uid.
        assertEquals("", Stardust_SDK.getUser().uid)
        assertEquals("the role level left with the player", null, SdkCore.loginState.phone.value)
    }

    @Test
    fun j_loginWithGoogleGivesTheLinkedAccount() {
        // Token gg-id-1 was linked to the guest in d, so a Google login returns the guest's
        // account.
        val login = next("sdk_login") { google("gg-id-1") { GameHost.script("login"); pick("gg") } }!!
        assertEquals(guest, login.getString("account"))
        assertEquals("gg", server.requests("/sdk/user1/login").last().params["type"])
    }

    @Test
    fun k_logoutWithoutCallback() {
        val before = GameHost.sent("sdk_logout").size
        GameHost.script("logout", """{"isCB":0}""")
        // With isCB 0 the uid is cleared, but no sdk_logout is sent; the settle leaves time for a
        // late message before the count is compared.
        until { Stardust_SDK.getUser().uid == "" }
        Launcher.settle(300)
        assertEquals(before, GameHost.sent("sdk_logout").size)
    }

    @Test
    fun l_facebookLoginCancelledFails() {
        val login = next("sdk_login") { signIn(false, Activity.RESULT_CANCELED, Intent()) { GameHost.script("login"); pick("fb") } }!!
        // A cancelled Facebook screen ends the login with code -1.
        assertEquals(-1, login.getInt("code"))
    }

    @Test
    fun m_loginWithFacebookMakesANewAccount() {
        // A Facebook token no account has seen makes a new account, linked only to fb.
        val login = next("sdk_login") { facebook("fb-token-1") { GameHost.script("login"); pick("fb") } }!!
        facebookUser = login.getString("account")
        assertTrue(facebookUser != guest)
        assertEquals(setOf("fb"), user(facebookUser).links)
    }

    @Test
    fun n_linkingAGoogleAccountOfAnotherUserFails() {
        // gg-id-1 already belongs to the guest, so linking it to the Facebook user fails and that
        // user's links stay ["fb"].
        val result = next("link_account") { google("gg-id-1") { GameHost.script("linkAccount", """{"type":"gg"}""") } }!!
        assertEquals(-1 to "Account already linked", result.getInt("code") to result.getString("msg"))
        assertEquals("""["fb"]""", linked())
    }

    @Test
    fun o_unlink() {
        // Unlinking fb leaves the Facebook user with no links at all.
        assertEquals(1, call<Any?> { Stardust_SDK.unlink("fb", it) }.first)
        assertEquals("[]", linked())
        assertEquals(emptySet<String>(), user(facebookUser).links)
    }

    @Test
    fun p_switchAccountToGuestSignsOutFacebook() {
        val login = next("sdk_login") {
            GameHost.script("switchAccount")
            pick("guest")
        }!!
        // Switching to guest logs the guest back in.
        assertEquals(guest, login.getString("account"))
        // Switching also clears the current Facebook access token.
        assertEquals(null, AccessToken.getCurrentAccessToken())
    }

    @Test
    fun q_customLoginTokenWhenLoggedInGivesTheToken() {
        // The token call gives the logged-in guest's server token as sid.
        val (code, _, data) = call<Stardust_DataLogin> { Stardust_SDK.customLoginToken(it) }
        assertEquals(1 to user(guest).token, code to data.sid)
    }

    @Test
    fun r_customLoginAfterLogoutAsksForTheType() {
        assertEquals(1, call<Any?> { Stardust_SDK.logout(it) }.first)
        // While logged out, customLogin opens the type dialog, and picking guest logs the guest in
        // whatever type was asked for.
        val (code, _, data) = call<Stardust_DataLogin> { Stardust_SDK.customLogin("fb", it); pick("guest") }
        assertEquals(1 to guest, code to data.uid)
    }

    @Test
    fun s_deleteAccount() {
        // logout with true deletes the account on the server and also clears the uid.
        assertEquals(1, call<Any?> { Stardust_SDK.logout(true, it) }.first)
        assertTrue(user(guest).deleted)
        assertEquals("", Stardust_SDK.getUser().uid)
    }

    companion object {
        /**
         * Set by a and m and read by later tests; reading one before it is set throws, so these
         * tests only pass in name order.
         */
        lateinit var guest: String
        lateinit var facebookUser: String
    }
}
