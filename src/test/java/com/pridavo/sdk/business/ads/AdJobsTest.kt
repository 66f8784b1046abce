package com.pridavo.sdk.business.ads

import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.ads.StandInNetwork
import com.applovin.mediation.ads.StandInNetwork.ShowOutcome
import com.cocos.game.AppActivity
import com.fenveto.en.GameHost
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.business.ads.max.MaxAppOpenAdProvider
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.GlobalEventHub
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.launcher.Launcher
import java.time.Duration

/**
 * The ad jobs on one started, initialized app. The SDK's clock (now()) follows the looper's clock here,
 * so a test can let an ad grow old.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.pridavo.sdk.common.util"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AdJobsTest {
    companion object {
        /**
         * Built on first read only: starts the host, runs the script's init and blocks until
         * native sends sdk_inited; a test reads it just to be sure that has happened.
         */
        private val session by lazy {
            GameHost.start()
            GameHost.script("init")
            GameHost.await("sdk_inited")
        }
    }

    @After
    fun reset() {
        // StandInNetwork is shared state that the next test reads, so each test that changes fill
        // or the outcome gets the defaults back here.
        StandInNetwork.fill = true
        StandInNetwork.showOutcome = ShowOutcome.WATCHED
    }

    /**
     * Polls ok after each 100 ms of settled launcher time and fails with "timed out" after ms of
     * wall-clock time; looper time moved by idleFor does not count toward that limit.
     */
    private fun until(ms: Long = 15000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Launcher.settle(100)
        }
    }

    /** The game plays a rewarded ad; what the script gets back. */
    private fun playAd(adId: String, meanwhile: () -> Unit = {}): String {
        session
        // Counting the sdk_ad_reward messages already sent makes await return the reply to this
        // play, not to an earlier test's play.
        val n = GameHost.sent("sdk_ad_reward").size
        GameHost.script("playAd", """{"adId":"$adId"}""")
        // Runs after the script asked for the ad but before the reply is awaited, so a test can
        // act while the show is still pending.
        meanwhile()
        return GameHost.await("sdk_ad_reward", n)!!
    }

    /**
     * Gives start a callback that keeps the code and message and drops the third argument, then
     * polls until it has fired; for example a successful preload returns 1 to the Success text.
     */
    private fun answer(start: ((Int, String, String) -> Unit) -> Unit): Pair<Int, String> {
        session
        var got: Pair<Int, String>? = null
        start { code, msg, _ -> got = code to msg }
        until { got != null }
        return got!!
    }

    /** Waits until the server got a /flowsdk/ad event that reads so: "event [pname] [got] [msg]". */
    private fun serverGot(line: String) = until {
        // Each event's line is its "event" value followed by data's pname, got and msg, with
        // absent fields skipped: a view event for a1 with no got reads "view a1", and a rewarded
        // play reads "play a1 1".
        GameHost.server.events("/flowsdk/ad").map { it.data!! }.any { e ->
            val d = e["data"]!!.jsonObject
            (listOf(e["event"]) + listOf("pname", "got", "msg").map { d[it] }).filterNotNull()
                .joinToString(" ") { it.jsonPrimitive.content } == line
        }
    }

    /**
     * Looked up again on each read; tests compare the size of its shows list before and after a
     * play to see whether a show was attempted.
     */
    private val rewarded get() = MaxRewardedAd.getInstance("reward-ad-unit", AppActivity.instance)

    private fun text(code: ResultCode) = AppConfigLoader.getLocalizedText(code)

    @Test
    fun a_rewardedAdNoFill() {
        // With no fill the load fails, so the play answers isValid 0 and the preload callback
        // answers 0 with the AdFail text.
        StandInNetwork.fill = false
        session
        GameHost.script("initAd")
        assertEquals("""{"adId":"a0","isValid":0}""", playAd("a0"))
        assertEquals(0 to text(ResultCode.AdFail), answer { Stardust_SDK.rewardAdPreload(it) })
    }

    @Test
    fun b_rewardedAd() {
        session
        GameHost.script("initAd")
        assertEquals("""{"adId":"a1","isValid":1}""", playAd("a1"))
        // Each serverGot waits on its own, so these three lines check that all three events
        // arrived, not the order they arrived in.
        serverGot("view a1")
        serverGot("revenue a1")
        serverGot("play a1 1")
    }

    @Test
    fun c_closedEarlyGivesNoReward() {
        StandInNetwork.showOutcome = ShowOutcome.CLOSED_EARLY
        assertEquals("""{"adId":"a2","isValid":0}""", playAd("a2"))
        serverGot("play a2 0")
    }

    @Test
    fun d_notReady() {
        // The network cannot show the ad it loaded (MAX's "not ready", code -24).
        StandInNetwork.showOutcome = ShowOutcome.DISPLAY_FAILED
        assertEquals("""{"adId":"a3","isValid":0}""", playAd("a3"))
        // The error event's msg carries the network's code and message after the "show fail" text.
        serverGot("error show fail,code=-24,msg=Ad failed to display")
    }

    @Test
    fun e_showTimeout() {
        StandInNetwork.showOutcome = ShowOutcome.HANGS
        // The shows count from before the play lets meanwhile tell when the network has actually
        // received this show request.
        val shows = rewarded.shows.size
        assertEquals("""{"adId":"a4","isValid":0}""", playAd("a4") {
            until { rewarded.shows.size > shows }
            // Moving the looper 181 seconds takes the hanging show past the 180 seconds named in
            // the timeout event, so the SDK gives up and answers isValid 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        })
        serverGot("error show timeout,180")
    }

    @Test
    fun f_expiredAdIsNotShown() {
        // Each test restarts the looper clock: play once so that the next ad is loaded on this test's clock.
        playAd("a5")
        // A preload that answers 1 means a freshly loaded ad is waiting, stamped with this test's
        // looper clock.
        assertEquals(1, answer { Stardust_SDK.rewardAdPreload(it) }.first)
        // The ad is aged 21 minutes and fill is turned off, so no new ad can replace it; the
        // unchanged shows count then proves the old ad was never shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21))
        StandInNetwork.fill = false
        val shows = rewarded.shows.size
        assertEquals("""{"adId":"a6","isValid":0}""", playAd("a6"))
        assertEquals(shows, rewarded.shows.size)
    }

    @Test
    fun g_interstitial() {
        // An interstitial preload answers 1 with the Success text, the same pair shape a failed
        // rewarded preload gave in a.
        assertEquals(1 to text(ResultCode.Success), answer { Stardust_SDK.fullVideoAdPreload(it) })
        assertEquals(1, answer { Stardust_SDK.fullVideoAdShow("i1", it) }.first)
        // The play event for an interstitial carries got 0 even though the show succeeded.
        serverGot("play i1 0")
    }

    @Test
    fun h_appOpen() {
        // After the load answers 1, the provider singleton reports the ad as loaded.
        assertEquals(1, answer { Stardust_SDK.appOpenAdLoad(it) }.first)
        assertTrue(MaxAppOpenAdProvider.instance.isLoaded)
        assertEquals(1, answer { Stardust_SDK.appOpenAdStart(it) }.first)
        // A stop ends the start still waiting for its ad; that ad stays for the next start.
        assertEquals(0 to text(ResultCode.AdAppOpenStop), answer { Stardust_SDK.appOpenAdStart(it); Stardust_SDK.appOpenAdStop() })
        // A start given an id sends that id as pname in its play event.
        assertEquals(1, answer { Stardust_SDK.appOpenAdStart("o2", it) }.first)
        serverGot("play o2 0")
    }

    @Test
    fun i_banner() {
        session
        val content = AppActivity.instance.findViewById<ViewGroup>(android.R.id.content)
        // The banner is found as the first MaxAdView among the direct children of the activity's
        // content view, and is null once it is removed.
        fun banner() = (0 until content.childCount).map { content.getChildAt(it) }.firstOrNull { it is MaxAdView }
        Stardust_SDK.bannerAdInit()
        // A show before the banner has loaded only starts another load; the game shows it again.
        until { Stardust_SDK.bannerAdShow("b1"); Launcher.settle(200); banner() != null }
        // Only the vertical bits of the gravity are compared, so any horizontal gravity added to
        // them does not matter.
        assertEquals(Gravity.BOTTOM, (banner()!!.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
        Stardust_SDK.bannerAdHide()
        until { banner() == null }
    }

    @Test
    fun j_preloadWithNoFastLoaderEndsAtTheTimeout() {
        session
        // With an empty platforms list nothing can ever answer the load, so only the controller's
        // own timeout can end this preload.
        val none = object : BaseAdController("6", 0, 0) { override val platforms = emptyList<AdLoader>() }
        none.preload(-1, false, EventHandlerContext(GlobalEventHub.bus))
        // Moving the looper one second past SdkCore.timeoutSeconds fires that timeout, and the
        // error event carries the same number of seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SdkCore.timeoutSeconds.value + 1L))
        serverGot("error load timeout,${SdkCore.timeoutSeconds.value}")
    }
}
