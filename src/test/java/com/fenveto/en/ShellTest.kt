/*
 * Checks the shell's bridge statics and sensor handling on a fresh game. It covers the version and
 * the stored version code, opening a link, installing an APK through a content URI, and turning a
 * sideways accelerometer reading into an orientation message to the script. There is no fixed
 * order here, and each test starts its own activity.
 */
package com.fenveto.en

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import com.cocos.game.JsJavaBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.launcher.Launcher
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun bridgeStaticsActOnTheActivity() {
        val activity = GameHost.start().get()
        assertEquals("1.0.0", JsJavaBridge.getVersion())
        // The read defaults to 0, so a value of 1 shows that the start stored the version code.
        assertEquals(1, activity.getSharedPreferences("UserAppInfo", Context.MODE_PRIVATE).getInt("app_ver_code", 0))
        JsJavaBridge.openURL("https://example.invalid/news")
        // nextStartedActivity consumes the recorded start, so the install check below sees only
        // its own intent.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.invalid/news", view.dataString)
        // The file is written to filesDir so the install has a real path to share.
        val apk = File(activity.filesDir, "game.apk").apply { writeText("apk") }
        JsJavaBridge.installApk(apk.path)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // the installer gets a readable content URI, not a file URI
        assertEquals("content", install.data!!.scheme)
        // The and keeps only the read-grant bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun aTurnOfTheDeviceReachesTheScript() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val sensors = context.getSystemService(SensorManager::class.java)
        val shadow = shadowOf(sensors)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Added before the game starts, so the listener the game registers finds an accelerometer.
        shadow.addSensor(sensor)
        GameHost.start()
        GameHost.script("init")
        GameHost.await("native_inited")
        // A reading of 9.8 on the x axis alone is expected to reach the script as orientation 270.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(9.8f, 0f, 0f)).build())
        Launcher.settle(100)
        assertEquals(listOf("270"), GameHost.sent("orientation_change"))
    }
}
