/*
 * Checks that init and abtestConfig, asked before the activity exists, wait to answer, and that
 * both answer 1, init first, once GameHost.start brings the activity up.
 */
package com.pridavo.sdk.business.init

import com.fenveto.en.GameHost
import com.pridavo.sdk.Stardust_SDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.launcher.Launcher

@RunWith(RobolectricTestRunner::class)
class InitGateTest {
    @Test
    fun initAndAbtestWaitForTheActivity() {
        GameHost.server
        val answers = mutableListOf<String>()
        Stardust_SDK.abtestConfig { code, _, _ -> answers += "abtest $code" }
        Stardust_SDK.init("1.0") { code, _, _ -> answers += "init $code" }
        // A full second of settling gives any early answer time to arrive before the empty-list
        // assertion.
        Launcher.settle(1000)
        assertEquals("nothing answers before OnCreate and OnBecomeActive", emptyList<String>(), answers)
        GameHost.start()
        val end = System.currentTimeMillis() + 15000
        // The loop stops at two answers or at 15 seconds without failing, so the assertion below
        // shows whatever did arrive.
        while (answers.size < 2 && System.currentTimeMillis() < end) Launcher.settle(100)
        assertEquals(listOf("init 1", "abtest 1"), answers)
    }
}
