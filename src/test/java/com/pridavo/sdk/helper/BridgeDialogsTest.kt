/*
 * Checks bridge calls that show system UI: toasts from alert, the clipboard copy, and the exit
 * dialog opened by showExit or by a back press when the server's return_exit config is 1. press
 * clicks a dialog button while a temporary SecurityManager turns System.exit into an Exited
 * exception. The exit status can then be asserted without stopping the JVM.
 */
package com.pridavo.sdk.helper

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.widget.Toast
import com.fenveto.en.GameHost
import com.pridavo.sdk.R
import com.pridavo.sdk.Stardust_SDKAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.launcher.Launcher
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class BridgeDialogsTest {
    /**
     * Carries the exit status out through the click's call stack.
     */
    private class Exited(val status: Int) : SecurityException()

    /** Presses the dialog's button; returns the status the app asked to exit with, or null. */
    @Suppress("DEPRECATION", "removal")
    private fun press(dialog: AlertDialog, which: Int): Int? {
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is intercepted, and the manager
            // can be removed again.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw Exited(status)
        })
        try {
            dialog.getButton(which).performClick()
            Launcher.settle(100)
            return null
        } catch (e: Exited) {
            return e.status
        } finally {
            // Removed in finally so later tests and the runner can exit normally.
            System.setSecurityManager(null)
        }
    }

    @Test
    fun alertShowsAToastAlsoWithAnEmptyMessage() {
        GameHost.start()
        // toastType 1 gives a long toast.
        GameHost.script("alert", """{"msg":"Saved","toastType":1}""")
        Launcher.settle(100)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        // An empty message still shows a toast, which makes the count 2.
        GameHost.script("alert", """{"msg":"","toastType":0}""")
        Launcher.settle(100)
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyClipboardHoldsTheText() {
        val activity = GameHost.start().get()
        GameHost.script("copyClipboard", """{"content":"CODE-42"}""")
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("CODE-42", clip.getItemAt(0).text)
    }

    @Test
    fun showExitCancelClosesAndQuitFinishes() {
        val activity = GameHost.start().get()
        GameHost.script("showExit")
        Launcher.settle(100)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(first.isShowing)
        // Cancel neither exits nor finishes; it only closes the dialog.
        assertEquals(null, press(first, DialogInterface.BUTTON_NEGATIVE))
        assertFalse(first.isShowing)
        assertFalse(activity.isFinishing)
        GameHost.script("showExit")
        Launcher.settle(100)
        // Quit exits with status 0 and leaves the activity finishing.
        assertEquals(0, press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPressShowsTheSdkExitDialogWhenReturnExitIsOn() {
        // Set before start so that init reads it.
        GameHost.server.config["return_exit"] = "1"
        val activity = GameHost.start().get()
        GameHost.script("init")
        GameHost.await("sdk_inited")
        // The back press opens the SDK's own exit dialog, identified by its title.
        Stardust_SDKAndroid.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.stardust_res_text_ui_exit_title), shadowOf(dialog).title)
        assertEquals(null, press(dialog, DialogInterface.BUTTON_NEGATIVE))
        assertFalse(dialog.isShowing)
        Stardust_SDKAndroid.onBackPressed()
        assertEquals(0, press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE))
    }
}
