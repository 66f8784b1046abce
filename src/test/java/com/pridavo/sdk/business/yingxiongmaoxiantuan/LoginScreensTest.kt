/*
 * Drives the screens the SDK shows after a guest login, using Player to find views by id name, tap
 * them and read started intents. The first test covers the server notice followed by the
 * server-opening countdown, both fed from the test server's config. The others cover the
 * customer-service page built from committed role info, the app-rating dialog and its result
 * codes, and social sharing through Facebook or the system chooser. The last checks that a
 * countdown reappears after the activity is recreated. Tests run in name order on one GameHost,
 * and Player.loggedIn logs in only when no login is held.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.cocos.game.PlatformSDK
import com.facebook.internal.FacebookDialogBase
import com.facebook.share.widget.ShareDialog
import com.fenveto.en.GameHost
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.helper.Player
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LoginScreensTest {
    /**
     * Reads a shown TextView's text and fails with a null-pointer error if no view with that name
     * is showing.
     */
    private fun text(name: String) = Player.shown<TextView>(name)!!.text.toString()

    @Test
    fun a_loginShowsTheNoticeAndTheServerOpeningCountdown() {
        GameHost.server.apply {
            // The notice content is HTML, and the assertion below expects its tags stripped and
            // surrounding blanks trimmed.
            notice = "<p>Maintenance at <b>10:00</b></p>"; noticeTitle = "News"
            // The countdown starts from timediff, here 3; the test then waits for the seconds view
            // to read 01 and finally to disappear.
            config["server_opening"] = """{"title":"Server 7","text":"Opens soon","leftBtn":"Site","rightBtn":"Chat",""" +
                """"leftBtnUrl":"https://example.invalid/site","rightBtnUrl":"https://example.invalid/chat","timediff":3}"""
        }
        Player.loggedIn()
        Player.until { Player.shown<View>("tv_stardust_notice_title") != null }
        assertEquals("News", text("tv_stardust_notice_title"))
        assertEquals("Maintenance at 10:00", text("tv_stardust_notice_content").trim())
        // The opening dialog is checked only after the notice closes, so the two screens appear in
        // that order.
        Player.tap("btn_stardust_notice_ok")
        assertNull(Player.shown<View>("tv_stardust_notice_title"))
        assertEquals("Server 7", text("tv_server_opening_title"))
        // The left button opens leftBtnUrl as a view intent.
        Player.tap("btn_server_opening_1")
        assertEquals(Uri.parse("https://example.invalid/site"), Player.nextStarted()!!.data)
        Player.until { text("tv_server_opening_s") == "01" }
        Player.until { Player.shown<View>("tv_server_opening_s") == null }
    }

    @Test
    fun b_showCServiceOpensThePageWithTheRoleFields() {
        Player.loggedIn()
        // An EnterGameSuc commit supplies the role fields that the page URL is expected to carry.
        GameHost.script("commitUserInfo", """{"actionType":"EnterGameSuc","roleId":"r1","roleName":"Hero","zoneId":"z1","roleLevel":"7"}""")
        GameHost.script("showCService")
        // any = true accepts the WebView even when it is not reported as shown.
        Player.until { Player.shown<WebView>("wb_customer_service_view", any = true) != null }
        val url = Uri.parse(shadowOf(Player.shown<WebView>("wb_customer_service_view", any = true)).lastLoadedUrl)
        assertEquals("/cs/page", url.path)
        assertEquals(listOf("10001", "r1", "Hero", "7"), listOf("app_id", "role_id", "role_name", "role_rank").map { url.getQueryParameter(it) })
        // user_id must equal the account from the latest sdk_login message.
        assertEquals(GameHost.sent("sdk_login").last()!!.let { JSONObject(it).getString("account") }, url.getQueryParameter("user_id"))
    }

    @Test
    fun c_showAppRatingCopiesTheTextOpensTheStoreAndAnswers() {
        val game = Player.loggedIn()
        // Counting earlier results first lets each await below wait for the next answer.
        val answers = GameHost.sent("app_rating_result").size
        GameHost.script("showAppRating")
        Player.tap("btn_store_guide1_copy")
        // Copying answers code 0 and opens the Play Store package.
        assertEquals("{\"code\":0}", GameHost.await("app_rating_result", answers))
        assertEquals("com.android.vending", Player.nextStarted()!!.`package`)
        val clip = game.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // The copied text is the first value of popup entry 3 in the test server's data.
        assertEquals(GameHost.server.popups[3]!!.first, clip)
        GameHost.script("showAppRating")
        Player.tap("btn_store_guide1_close")
        // Closing answers code 1, which await picks as the second new result.
        assertEquals("{\"code\":1}", GameHost.await("app_rating_result", answers + 1))
    }

    @Test
    fun d_socialShareGoesThroughFacebookOrTheShareSheet() {
        val game = Player.loggedIn()
        val codes = mutableListOf<Int>()
        Stardust_SDK.socialShare(Stardust_SocialShareOptions("fb", "https://example.invalid/game", null)) { c, _, _ -> codes += c }
        // Waits until the Facebook share dialog has shown an intent; the started intent carries
        // the shared link.
        Player.until { FacebookDialogBase.shownIntents.isNotEmpty() }
        assertEquals("https://example.invalid/game", Player.nextStarted()!!.getStringExtra(FacebookDialogBase.EXTRA_LINK))
        // The share result comes back through PlatformSDK.onActivityResult with a post id, and
        // only then is code 1 collected.
        PlatformSDK.onActivityResult(game, ShareDialog.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra(FacebookDialogBase.EXTRA_POST_ID, "p1"))
        Player.until { codes == listOf(1) }
        Stardust_SDK.socialShare(Stardust_SocialShareOptions("line", "https://example.invalid/game", null)) { c, _, _ -> codes += c }
        // The line channel answers as soon as it hands the link to the chooser, so two codes mark
        // that point.
        Player.until { codes.size == 2 }
        val sheet = Player.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        @Suppress("DEPRECATION")
        assertEquals("https://example.invalid/game", (sheet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf(1, 1), codes)
    }

    @Test
    fun e_aCountdownOnScreenWhenTheGameIsRecreatedIsShownAgain() {
        Player.loggedIn()
        // Shows the dialog directly from JSON, with no server config involved.
        OpeningDialogHelper().showJsonDialog("""{"title":"Server 8","text":"Soon","leftBtn":"a","rightBtn":"b","leftBtnUrl":"x","rightBtnUrl":"y","timediff":3}""")
        Player.until { Player.shown<View>("tv_server_opening_title") != null }
        // Recreates the activity the SDK tracks, and the same countdown dialog must be shown again
        // on it.
        ActivityTracker.activity!!.recreate()
        Player.until { Player.shown<View>("tv_server_opening_title") != null }
        assertEquals("Server 8", text("tv_server_opening_title"))
        Player.until { Player.shown<View>("tv_server_opening_s") == null }
    }
}
