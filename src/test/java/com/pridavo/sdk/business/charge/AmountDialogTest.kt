package com.pridavo.sdk.business.charge

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.fenveto.en.GameHost
import com.pridavo.sdk.R
import com.pridavo.sdk.helper.Player
import com.pridavo.sdk.helper.ResourceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job C3: the server's login popup with an image, shown in AmountDialog after each login. */
@RunWith(RobolectricTestRunner::class)
class AmountDialogTest {
    private val server get() = GameHost.server

    /** The popup's image once it shows. */
    private fun popup(): ImageView {
        var image: ImageView? = null
        // Takes the last dialog that is still showing, because popups that have closed stay in
        // Robolectric's shown-dialog list.
        Player.until { image = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.findViewById(R.id.iv_amount_bg); image != null }
        return image!!
    }

    /** The pages the game opened since last asked. */
    private fun opened(game: Activity) =
        generateSequence { shadowOf(game).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toList()

    @Test
    fun loginPopupOpensItsLinkOnATapAndClosesByItsButton() {
        server.config["login_popup"] = "1"
        server.popups[1] = Triple("", "/img/ff8800.png", "http://example.invalid/offer")
        val game = Player.loggedIn()
        val first = popup()
        // The 9 by 16 size matches the server's image file, which shows that the downloaded bitmap
        // itself, not a placeholder, is in the view.
        assertEquals(9 to 16, (first.drawable as BitmapDrawable).bitmap.let { it.width to it.height })
        // Tapping the image must both start the link and dismiss the dialog, as the next two
        // assertions check.
        first.performClick()
        assertEquals(listOf("http://example.invalid/offer"), opened(game))
        assertFalse(first.isShown)
        Player.until { server.events().any { it.name == "popup_click" } }
        assertTrue(server.events().single { it.name == "popup_click" }.raw.contains(""""data":{"type":"login""""))

        // isCB 1 makes the SDK send sdk_logout, and the test waits for it so the next login starts
        // from a logged-out state.
        GameHost.script("logout", """{"isCB":1}""")
        GameHost.await("sdk_logout")
        GameHost.script("login")
        Player.tap("cb_yingxiongmaoxiantuan_login_dialog_checkbox")
        Player.tap("btn_yingxiongmaoxiantuan_login_guest")
        val second = popup()
        // The close button sits in the dialog's layout, not inside the image view, so it is looked
        // up from the root view.
        second.rootView.findViewById<View>(R.id.btn_amount_close).performClick()
        assertFalse(second.isShown)
        // Empty because the earlier opened() call already popped the first popup's link, and a
        // close opens nothing.
        assertEquals(emptyList<String>(), opened(game))
    }

    @Test
    fun anImageTheServerFailsIsAnsweredOnTheMainThread() {
        GameHost.start()
        var answeredOn: Thread? = null
        // The URL cannot be fetched, so the callback runs with the failure; the test only records
        // which thread ran it.
        ResourceHelper.loadBitmapAsync("http://example.invalid/img/missing.png") { answeredOn = Thread.currentThread() }
        Player.until { answeredOn != null }
        // The failure must come back on the main looper's thread, the same one that touches views.
        assertEquals(Looper.getMainLooper().thread, answeredOn)
    }
}
