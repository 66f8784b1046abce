// The launcher: it does the host's part and no more. Under Robolectric it starts the server
// stand-in and AppActivity, then reads script lines from the file named by -Dscript:
//   <bridge key> [json]   the game script calls native through JsbBridge
//   click <id name>       the player taps the view with that id (app ids, then android ids)
//   wait <ms>             lets time pass
//   answer ok <extra>=<value> …  or  answer cancel
//                         the player answers the screen the app last started for a result
// After each line it runs the main looper and waits for background work. Every event native sends
// to the script is printed by the JsbBridge stand-in as "[native->script] key json".
package stubs.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import com.cocos.game.AppActivity
import com.cocos.lib.JsbBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.SdkServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun run() {
        val script = File(System.getProperty("script").orEmpty())
        require(script.isFile) { "name a script file with -Dscript=<file>" }
        val server = SdkServer().apply { verbose = true }.start()
        pointAppAt(server)
        try {
            // The device has Google Play services, as a phone has.
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
            val activity = Robolectric.buildActivity(AppActivity::class.java).setup()
            settle(1500)
            for (raw in script.readLines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                println("[script] $line")
                val word = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "").trim()
                when (word) {
                    "click" -> click(rest)
                    "wait" -> settle(rest.toLong())
                    "answer" -> answer(activity.get(), rest)
                    else -> if (!JsbBridge.sendToNative(word, rest)) println("[launcher] no script callback yet")
                }
                settle(1500)
            }
            activity.pause().stop().destroy()
            settle(500)
        } finally {
            server.stop()
        }
    }

    companion object {
        /** The settings that send the app's requests to the stand-in, whatever host they name. */
        fun pointAppAt(server: SdkServer) {
            System.setProperty("stardust.protocol", "http")
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", server.port.toString())
        }

        /** Runs the main looper for about ms of both real and looper time. */
        fun settle(ms: Long) {
            val looper = shadowOf(Looper.getMainLooper())
            val end = System.currentTimeMillis() + ms
            do {
                looper.idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            } while (System.currentTimeMillis() < end)
            looper.idle()
        }

        /** Hands the player's answer ("ok <extra>=<value> …" or "cancel") to the activity that started the last screen for a result (permission requests aside). */
        fun answer(activity: Activity, words: String) {
            val screen = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .lastOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            if (screen == null) return println("[player] no screen waits for an answer")
            val parts = words.split(Regex("\\s+"))
            val data = Intent()
            parts.drop(1).forEach { data.putExtra(it.substringBefore('='), it.substringAfter('=', "")) }
            val ok = parts[0] == "ok"
            println("[player] answer ${if (ok) "ok" else "cancel"} to ${screen.intent.component?.className ?: screen.intent.action} (request ${screen.requestCode})")
            shadowOf(activity).receiveResult(screen.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }

        @Suppress("UNCHECKED_CAST")
        fun rootViews(): List<View> {
            val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            return (field.get(WindowManagerGlobal.getInstance()) as List<View>).toList()
        }

        /** Taps the topmost shown view whose id has this name. */
        fun click(name: String): Boolean {
            val app = AppActivity.instance
            val res = app.resources
            val ids = listOf(res.getIdentifier(name, "id", app.packageName), res.getIdentifier(name, "id", "android"))
            for (root in rootViews().asReversed()) {
                for (id in ids) {
                    val view = if (id != 0) root.findViewById<View>(id) else null
                    if (view != null && view.isShown) {
                        println("[player] click $name")
                        return view.performClick()
                    }
                }
            }
            println("[player] no shown view named $name")
            return false
        }
    }
}
