/*
 * Test harness shared by the game tests. It starts one HTTP server and points the app at it, then
 * launches AppActivity through Robolectric. It also drives JsbBridge in both directions: script
 * calls go to native, and what native sent back is polled.
 */
package com.fenveto.en

import com.cocos.game.AppActivity
import com.cocos.lib.JsbBridge
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.launcher.Launcher
import stubs.server.SdkServer

/** The host's part for tests: the server stand-in, the game activity, and the script's side of the bridge. */
object GameHost {
    /**
     * Lazy, so the first start brings the server up and points the app at it, and later starts
     * reuse it.
     */
    val server: SdkServer by lazy { SdkServer().start().also { Launcher.pointAppAt(it) } }

    fun start(): ActivityController<AppActivity> {
        // Reading the property forces the lazy start before the activity is created.
        server
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        Launcher.settle(300)
        return controller
    }

    /** The game script calls native with this key. */
    fun script(key: String, json: String = "") {
        check(JsbBridge.sendToNative(key, json)) { "no script callback" }
    }

    /** Runs the looper until native has sent [key] (after the first [skip] such events), or fails after [ms]. */
    fun await(key: String, skip: Int = 0, ms: Long = 15000): String? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // skip lets a test wait for a later repeat of the same key, e.g. skip = 1 returns the
            // second value sent.
            JsbBridge.sent.filter { it.key == key }.drop(skip).firstOrNull()?.let { return it.value }
            Launcher.settle(100)
        }
        throw AssertionError("native sent no $key; sent: ${JsbBridge.sent}")
    }

    /**
     * Returns every value sent under key so far, with no waiting.
     */
    fun sent(key: String): List<String?> = JsbBridge.sent.filter { it.key == key }.map { it.value }
}
