/*
 * Follows the app's links through Stardust_ReceiverActivity and a full Google web sign-in. A link
 * opened with no game running is held in LaunchUriHolder and the game is started; a link opened
 * while the game runs is held without a second start. The sign-in goes from the login dialog to
 * Stardust_AuthorizationActivity, then to Google's page. It comes back through the server's
 * redirect into the receiver and on to the authorization activity, whose result the game receives
 * and turns into a login.
 */
package com.pridavo.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.cocos.game.AppActivity
import com.fenveto.en.GameHost
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.business.init.LaunchUriHolder
import com.pridavo.sdk.helper.Player
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import stubs.launcher.Launcher
import java.net.HttpURLConnection
import java.net.URL

/** Job C4: the app's deep links through Stardust_ReceiverActivity, and the Google web sign-in that returns by one. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /** The system opens a link of the app's scheme. */
    private fun open(link: String) =
        Robolectric.buildActivity(Stardust_ReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun mainLinkStartsTheGameAndGoogleWebSignInReturnsThroughTheReceiver() {
        // host main with no activity alive: the link is kept for the game, which is started
        val cold = open("com.fenveto.en://main?from=mail")
        assertEquals(Uri.parse("com.fenveto.en://main?from=mail"), LaunchUriHolder.pendingUri)
        assertEquals(AppActivity::class.java.name, shadowOf(cold).nextStartedActivity.component!!.className)
        // The receiver finishes itself after handing the link on.
        assertTrue(cold.isFinishing)
        val game = GameHost.start().get()
        assertNull("the game took the link", LaunchUriHolder.pendingUri)
        // host main while the game runs: kept, no second start
        val warm = open("com.fenveto.en://main?from=push")
        // The held link is replaced by the newer one, so from now reads push.
        assertEquals("push", LaunchUriHolder.pendingUri.getQueryParameter("from"))
        // Null, because no activity was started the second time.
        assertNull(shadowOf(warm).nextStartedActivity)

        // Google in the login dialog, without Play services: the web sign-in opens Google's page in a tab
        GameHost.script("init")
        GameHost.await("sdk_inited")
        Launcher.click("cb_yingxiongmaoxiantuan_login_dialog_checkbox")
        Launcher.click("btn_yingxiongmaoxiantuan_login_gg")
        var ask: IntentForResult? = null
        // Each read consumes one recorded start, so earlier ones are passed over until the request
        // with code 6008 appears.
        Player.until { ask = shadowOf(game).nextStartedActivityForResult; ask?.requestCode == 6008 } // (after the notification permission)
        // Robolectric does not launch started activities itself, so the authorization activity is
        // built by hand from that intent.
        val auth = Robolectric.buildActivity(Stardust_AuthorizationActivity::class.java, ask!!.intent).setup()
        val page = shadowOf(auth.get()).nextStartedActivity.data!!
        assertEquals("accounts.google.com", page.host)
        // Google sends the browser to the redirect address with a code; the server sends it on to the app
        val back = URL(page.getQueryParameter("redirect_uri") + "?code=c7&state=" + Uri.encode(page.getQueryParameter("state")))
            .openConnection().let { it as HttpURLConnection }.apply { instanceFollowRedirects = false }.getHeaderField("Location")
        // Opening that link in the receiver should forward to the authorization activity.
        val forward = shadowOf(open(back)).nextStartedActivity
        assertEquals(Stardust_AuthorizationActivity::class.java.name, forward.component!!.className)
        // Pausing, delivering the new intent and resuming mirrors how a running activity receives
        // a link.
        auth.pause().newIntent(forward).resume()
        assertTrue(auth.get().isFinishing)
        val result = shadowOf(auth.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result goes back to the game by hand, paired with the original request intent.
        shadowOf(game).receiveResult(ask!!.intent, result.resultCode, result.resultIntent)

        val login = JSONObject(GameHost.await("sdk_login")!!)
        assertEquals(0, login.getInt("code"))
        val request = GameHost.server.requests("/sdk/user1/login").last().params
        // The login request should carry type gg and an id_token built from the code c7.
        assertEquals("gg" to "gg.c7", request["type"] to request["id_token"])

        // the same sign-in answered by a return that lacks its state is refused
        val other = Robolectric.buildActivity(Stardust_AuthorizationActivity::class.java, ask!!.intent).setup()
        // The link carries ret and an id_token but no state.
        other.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.fenveto.en://gg_web?ret=1&id_token=gg.c7"))).resume()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other.get()).resultCode)
    }
}
