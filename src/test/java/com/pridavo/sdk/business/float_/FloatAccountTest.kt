/*
 * Runs the float button and account screens after a guest login through the Player helper, in name
 * order. The init block sets a server_opening config before each test's app start, and because its
 * timediff is 0 the opening dialog closes at once. One test enters the game to get the float
 * button, then uses the account screen's recovery and logout rows. Another opens the account
 * center directly and uses its delete row with the cancel and confirm buttons. The last opens the
 * main panel's help row, which loads the customer service page.
 */
package com.pridavo.sdk.business.float_

import android.view.View
import android.webkit.WebView
import com.fenveto.en.GameHost
import com.pridavo.sdk.R
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.helper.Player
import com.pridavo.sdk.helper.dialog.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.launcher.Launcher

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FloatAccountTest {
    /**
     * JUnit makes a new instance for each test, so this config is set before each test's
     * Player.loggedIn starts the app.
     */
    init {
        // The config the app fetches at its start: a server opening already due, shown after each login.
        GameHost.server.config["server_opening"] = """{"title":"","text":"Open","leftBtn":"a","rightBtn":"b","leftBtnUrl":"x","rightBtnUrl":"y","timediff":0}"""
    }

    /**
     * The EnterGameSuc user info the script commits, after which the float button appears.
     */
    private val enterGame = """{"actionType":"EnterGameSuc","roleId":"r1","roleName":"Hero","zoneId":"z1","roleLevel":"7"}"""

    @Test
    fun a_enterGameShowsTheFloatButtonWhoseAccountScreenRecoversAndLogsOut() {
        val game = Player.loggedIn()
        GameHost.script("commitUserInfo", enterGame)
        Player.until { Player.floatButton() != null }
        Player.floatButton()!!.performClick()
        val screen = Player.startReceiver()
        Player.tap("rel_account_recovery")
        // With nothing to restore, recovery shows exactly one toast, the not-restorable text.
        Player.until { ShadowToast.shownToastCount() == 1 }
        assertEquals(game.getString(R.string.stardust_res_text_charge_not_item_restore), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().any { it is LoadingDialog })
        // A LoadingDialog was shown while the request ran, but none is still showing once the
        // toast is up.
        assertFalse(ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.isShowing })
        Player.tap("rel_account_logout")
        GameHost.await("sdk_logout")
        // Logging out finishes the account screen, and the float button then goes away.
        assertTrue(screen.isFinishing)
        Player.until { Player.floatButton() == null }
    }

    @Test
    fun b_aServerOpeningAlreadyDueClosesAtOnce() {
        val game = Player.loggedIn()
        val id = game.resources.getIdentifier("tv_server_opening_s", "id", game.packageName)
        // Waits until a dialog holding the opening's view has been shown; after a settle no dialog
        // at all is still showing.
        Player.until { ShadowDialog.getShownDialogs().any { it.findViewById<View>(id) != null } }
        Launcher.settle(300)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun c_showAccountCenterOpensTheAccountScreenWhoseDeleteRowDeletesTheUser() {
        Player.loggedIn()
        val logouts = GameHost.sent("sdk_logout").size
        Stardust_SDK.showAccountCenter()
        val screen = Player.startReceiver()
        Player.tap("rel_account_account_del")
        // Cancelling the delete prompt keeps the account screen open and deletes nothing.
        Player.tap("btn_del_cancel")
        assertFalse(screen.isFinishing)
        Player.tap("rel_account_account_del")
        // Confirming the delete sends sdk_logout, finishes the screen and marks exactly one server
        // user deleted.
        Player.tap("btn_del_ok")
        GameHost.await("sdk_logout", logouts)
        assertTrue(screen.isFinishing)
        assertEquals(1, GameHost.server.users().count { it.deleted })
    }

    @Test
    fun d_theMainPanelsHelpRowOpensTheCustomerServicePage() {
        Player.loggedIn()
        // Opens the main panel directly, without the float button.
        MainFloatDialog().showMainDialog(null)
        Player.tap("rel_float_main_help_layout")
        val page = Player.shown<WebView>("wv_float_faq_content", any = true)!!
        // The help row's web view loads a URL ending in /cs/page?v=1.
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith("/cs/page?v=1"))
    }
}
