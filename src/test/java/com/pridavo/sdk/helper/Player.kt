/*
 * Helpers that act for the player in the screen tests. loggedIn starts the game and logs in, while
 * shown, tap and until find views by id name across every window root and run the looper.
 * nextStarted and startReceiver read the intents the tracked activity started.
 */
package com.pridavo.sdk.helper

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.view.View
import android.view.WindowManagerGlobal
import android.view.WindowManagerImpl
import android.widget.Button
import com.cocos.game.AppActivity
import com.fenveto.en.GameHost
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.common.ActivityTracker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import stubs.launcher.Launcher

/**
 * What the player and the system do around the screens: log in, tap, start the activity asked for.
 * The SDK shows its screens on the activity it tracked when it started (the first AppActivity of the
 * JVM: a later onCreate is reported as a duplicate). Robolectric gives each test method a new window
 * list and instrumentation, so views and started intents are also looked up in that activity's own.
 */
object Player {
    /** Starts the game, logs in as guest through the login dialog unless the game holds a login, and
     * returns the activity the SDK shows its screens on. */
    fun loggedIn(): Activity {
        GameHost.start()
        val logins = GameHost.sent("sdk_login").size
        // A login is needed when every sdk_login was followed by an sdk_logout; for example, one
        // of each logs in again.
        if (logins <= GameHost.sent("sdk_logout").size) {
            // Sends init if the SDK has never reported sdk_inited, and login otherwise.
            GameHost.script(if (GameHost.sent("sdk_inited").isEmpty()) "init" else "login")
            // The checkbox is ticked before the guest button is tapped.
            tap("cb_yingxiongmaoxiantuan_login_dialog_checkbox")
            tap("btn_yingxiongmaoxiantuan_login_guest")
            // Waits past the earlier count, so only a new sdk_login ends the wait.
            GameHost.await("sdk_login", logins)
        }
        return ActivityTracker.activity!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        // Without a tracked WindowManagerImpl, only the launcher's roots are searched.
        val wm = ActivityTracker.activity?.windowManager as? WindowManagerImpl ?: return Launcher.rootViews()
        // Reads the private mGlobal and mViews fields of the activity's window manager and copies
        // that root list.
        val global = WindowManagerImpl::class.java.getDeclaredField("mGlobal").apply { isAccessible = true }.get(wm)
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        return (views.get(global) as List<View>).toList() + Launcher.rootViews()
    }

    /** The topmost shown (or, with [any], laid in) view with this id name, if any. */
    fun <T : View> shown(name: String, any: Boolean = false): T? {
        val app = AppActivity.instance
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        // Searched from the last-added root, so the topmost match wins.
        return roots().asReversed().firstNotNullOfOrNull { it.findViewById<T>(id)?.takeIf { v -> any || v.isShown } }
    }

    /** Taps the view with this id name once it is shown. */
    fun tap(name: String) {
        // Waits up to 10 seconds for the view to show, then lets the looper settle for 300 ms
        // after the click.
        until { shown<View>(name) != null }
        shown<View>(name)!!.performClick()
        Launcher.settle(300)
    }

    /** Runs the looper until the condition holds. */
    fun until(ms: Long = 10000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            // Throws IllegalStateException once the time is up.
            check(System.currentTimeMillis() < end) { "condition never held" }
            Launcher.settle(100)
        }
    }

    /** The float button: the one Button added to the window manager itself. */
    fun floatButton(): Button? = roots().filterIsInstance<Button>().firstOrNull()

    /** The next intent the SDK's activity started (kept by the instrumentation of that activity's test). */
    fun nextStarted(): Intent? {
        // Reads the private mInstrumentation of the tracked activity and calls its shadow's
        // getNextStartedActivity; each call takes one intent off the queue.
        val instrumentation = Activity::class.java.getDeclaredField("mInstrumentation").apply { isAccessible = true }
        val next = ShadowInstrumentation::class.java.getDeclaredMethod("getNextStartedActivity").apply { isAccessible = true }
        return next.invoke(shadowOf(instrumentation.get(ActivityTracker.activity) as Instrumentation)) as Intent?
    }

    /** Starts the receiver activity the SDK asked for, as the system would, and returns it. */
    fun startReceiver(): Activity {
        var intent: Intent? = null
        // Other started intents are consumed and skipped until the receiver's intent turns up.
        until { intent = nextStarted()?.takeIf { it.component?.className == Stardust_ReceiverActivity::class.java.name }; intent != null }
        // Builds the receiver with the intent it was asked for, then settles the looper for 300
        // ms.
        return Robolectric.buildActivity(Stardust_ReceiverActivity::class.java, intent).setup().get().also { Launcher.settle(300) }
    }
}
