/*
 * Starts the game once through init and checks the values native reports to the script. It also
 * checks that the SDK answers code 0 and that the config request reached the server.
 */
package com.fenveto.en

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initReportsNativeValuesAndStartsTheSdk() {
        GameHost.start()
        GameHost.script("init")
        // native_inited carries the channel, group, debug flag and package name, all as strings.
        val native = JSONObject(GameHost.await("native_inited"))
        assertEquals("apkself", native.getString("channel"))
        assertEquals("1", native.getString("group"))
        assertEquals("0", native.getString("isDebug"))
        assertEquals("com.fenveto.en", native.getString("packageName"))
        assertEquals(0, JSONObject(GameHost.await("sdk_inited")).getInt("code"))
        assertEquals("the server answered the config", true, GameHost.server.requests("/sdk/api/config/").isNotEmpty())
    }
}
