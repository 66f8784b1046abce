/*
 * Runs the SDK's start-up and reporting jobs against one game in a fixed order.
 * MethodSorters.NAME_ASCENDING sorts the tests by name, so a_ logs in as guest and stores the
 * controller, the instrumentation shadow and the init time in the companion. Every later test
 * relies on that state. Each test triggers work through the script bridge or Stardust_SDK, then
 * polls with until, letting the main looper run, until the server records the expected events or a
 * callback fires.
 */
package com.fenveto.en

import android.Manifest
import android.app.ActivityThread
import android.content.Intent
import android.net.Uri
import android.view.View
import com.appsflyer.AppsFlyerLib
import com.cocos.game.AppActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.Stardust_DataLbQuery
import com.pridavo.sdk.Stardust_LbQueryInitOptions
import com.pridavo.sdk.Stardust_LbUserUpdateOptions
import com.pridavo.sdk.Stardust_MessageService
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.init.LaunchUriHolder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog
import stubs.launcher.Launcher
import stubs.server.SdkServer

/** The SDK's start-up and reporting jobs on one started game, logged in as guest by the first test. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class InitJobsTest {
    companion object {
        /**
         * Kept in the companion because JUnit makes a new test instance for each method; a_ sets
         * it, and j_ pauses and resumes it.
         */
        lateinit var game: ActivityController<AppActivity>
        /** Where the game's activity records what it starts (Robolectric gives each test its own). */
        lateinit var started: ShadowInstrumentation
        /**
         * Set when sdk_inited arrives; z_ waits for the heartbeat measured from this moment.
         */
        var initAt = 0L
    }

    private val server get() = GameHost.server

    /**
     * Polls cond and runs the looper for 100 ms between checks. After ms it fails and lists the
     * server event names seen so far, so a timeout shows what did arrive.
     */
    private fun until(what: String, ms: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("no $what; events: ${server.events().map { it.name }}")
            Launcher.settle(100)
        }
    }

    /** A view of the dialog shown last (after the first test the game's windows are no root views). */
    private fun dialogView(id: String): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById(AppActivity.instance.resources.getIdentifier(id, "id", AppActivity.instance.packageName))

    /**
     * Reaches the shadow's getNextStartedActivity by reflection on the instrumentation shadow kept
     * from a_. Each call consumes one recorded start, which e_ relies on to read its two store
     * launches in turn.
     */
    private fun nextStarted() = ShadowInstrumentation::class.java.getDeclaredMethod("getNextStartedActivity")
        .apply { isAccessible = true }.invoke(started) as Intent

    private fun events(name: String) = server.events().filter { it.name == name }
    /**
     * Reads the key from the event's nested data object as text. A missing key or a non-primitive
     * value gives an empty string, and the event itself must carry data.
     */
    private fun SdkServer.Event.value(key: String) =
        ((data!!["data"] as JsonObject)[key] as? JsonPrimitive)?.content.orEmpty()

    @Test
    fun a_initStartsTheSdkAndOffersLogin() {
        // The instrumentation shadow is captured after the game starts, so later tests can read
        // what the game launched.
        game = GameHost.start()
        started = Shadow.extract((RuntimeEnvironment.getActivityThread() as ActivityThread).instrumentation)
        GameHost.script("init")
        GameHost.await("native_inited")
        // code 0 in the sdk_inited reply marks a successful start.
        assertEquals(0, JSONObject(GameHost.await("sdk_inited")).getInt("code"))
        initAt = System.currentTimeMillis()
        // Waits for the guest button to show, ticks the dialog's checkbox, then presses the button
        // and expects login code 0.
        until("login dialog") { dialogView("btn_yingxiongmaoxiantuan_login_guest") != null }
        dialogView("cb_yingxiongmaoxiantuan_login_dialog_checkbox")!!.performClick()
        dialogView("btn_yingxiongmaoxiantuan_login_guest")!!.performClick()
        assertEquals(0, JSONObject(GameHost.await("sdk_login")).getInt("code"))
    }

    @Test
    fun b_commitUserInfoReportsEachActionType() {
        // Role fields spliced into several payloads; the raw triple-quoted strings keep the JSON
        // quotes literal.
        val role = """"roleId":"r1","roleName":"Hero","zoneId":"z1""""
        val dev = """"curMapId":"m1","killerId":"k","roleLevel":"9","zhanli":"1","itemLv":"2","itemZhanli":"3",""" +
            """"cangpinNum":"4","cangpinLv":"5","cangpinStar":"6","chenyiLv":"7","chenyiStar":"8","dashiguan1Lv":"9""""
        // Each entry becomes the value of actionType in one commitUserInfo call, in list order.
        listOf(
            """"ShowZoneServerUI"""", """"ZoneActive"""", """"LoginFailedForServer"""", """"SelectedSvr"""",
            """"StartLoadingRes"""", """"CreateRole"""", """"EnterGameSuc",$role,"roleLevel":"9"""",
            """"RoleInfo","camp":"c","race":"elf","vocationName":"mage"""", """"EnterMap",$dev""", """"RoleDie",$dev""",
            """"TaskInfo","taskStatus":"1","taskType":"main","taskId":"t1"""",
            """"TeamInfo","curMapId":"d1","teamPlayerNum":"3","teamZhanli":"99","isMentor":"0","isTrainee":"1"""",
            // Missing keys: the events before the missing one go out, the rest of the action stops.
            """"EnterGameSuc",$role""", """"EnterMap","curMapId":"m2""""
        ).forEach { GameHost.script("commitUserInfo", """{"actionType":$it}""") }
        // Waits for the full counts first, then settles one more second so that any extra event
        // would show up in the exact lists below.
        until("all reports") { events("Team_info").size == 1 && events("initiate").size == 8 && events("login_data").size == 6 }
        Launcher.settle(1000)
        // Sorted so the comparison does not depend on upload order.
        assertEquals(listOf("1", "2", "3", "4", "5", "6", "7", "7"), events("initiate").map { it.value("Init_process") }.sorted())
        assertEquals(listOf("config_req", "enter_game", "enter_game", "srv_login_token_fail", "srv_login_token_req"),
            events("login_data").map { it.value("login_step") }.filter { it != "login_req" }.sorted())
        assertEquals("mage", events("Role_info").single().value("Class"))
        // A Dev_status from the short EnterMap payload, which has no killerId, would add an empty
        // Killer_id and fail this check.
        assertEquals(listOf("k", "k"), events("Dev_status").map { it.value("Killer_id") })
        assertEquals("t1", events("Quest").single().value("Quest_id"))
        // The second EnterGameSuc payload lacks roleLevel, and the check expects it to add no
        // second role event.
        assertEquals("r1", events("role").single().value("rid"))
        // sdk_linked_list goes back to the script exactly once over all these actions.
        assertEquals(1, GameHost.sent("sdk_linked_list").size)
    }

    @Test
    fun c_guestLoginReachesAppsFlyerAsRegistrationAndLogin() {
        // Only the account and ad events are kept, so other AppsFlyer events logged by earlier
        // tests do not count.
        val logged = AppsFlyerLib.getInstance().events.filter { it.name in setOf("af_complete_registration", "af_login", "af_ad_view", "af_ad_click") }
        assertEquals(listOf("af_complete_registration", "af_login"), logged.map { it.name })
    }

    @Test
    fun c_pushEventReachesServerAndAppsFlyer() {
        Stardust_SDK.pushEvent("af_purchase", mapOf("af_revenue" to "0.99"))
        until("af_purchase") { events("af_purchase").isNotEmpty() }
        // r1 is the role id from b_'s EnterGameSuc, so this check depends on b_ having run.
        assertEquals("r1", events("af_purchase").single().value("_rid"))
        assertEquals("0.99", AppsFlyerLib.getInstance().events.single { it.name == "af_purchase" }.values["af_revenue"])
    }

    @Test
    fun d_showAppRatingOpensTheStoreGuide() {
        GameHost.script("showAppRating")
        until("store guide dialog") { dialogView("btn_store_guide1_copy") != null }
        dialogView("btn_store_guide1_copy")!!.performClick()
        assertEquals(0, JSONObject(GameHost.await("app_rating_result")).getInt("code"))
        // The intent launched after the click targets the Play Store app's package.
        assertEquals("com.android.vending", nextStarted().`package`)
    }

    @Test
    fun e_requestReviewOpensTheStoreEachTime() {
        // Both calls open the store, and the two intents are read back in order below.
        Stardust_SDK.requestReview()
        Stardust_SDK.requestReview()
        Launcher.settle(300)
        val store = "https://play.google.com/store/apps/details?id=com.fenveto.en"
        assertEquals(store, nextStarted().dataString)
        assertEquals(store, nextStarted().dataString)
    }

    @Test
    fun f_abtestConfigAnswersTheRemoteConfigValues() {
        // The remote default is set before asking, and the answer should be code 1 with exactly
        // that map.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("ab_group" to "B"))
        var answer: Pair<Int, Map<String, String>>? = null
        Stardust_SDK.abtestConfig { code, _, values -> answer = code to values }
        until("abtestConfig answer") { answer != null }
        assertEquals(1 to mapOf("ab_group" to "B"), answer)
    }

    @Test
    fun g_leaderboardKeepsScoresAndPages() {
        // Two rows are seeded around the player's own score of 400, so the player ranks second,
        // between Ann and Bob.
        server.leaderboard["p1"] = SdkServer.LbRow("p1", "Ann", 500)
        server.leaderboard["p2"] = SdkServer.LbRow("p2", "Bob", 300)
        // With 2 here, the three rows come back as one page of two and one page of one.
        Stardust_SDK.lbQueryInit(Stardust_LbQueryInitOptions(2))
        var updated: Int? = null
        Stardust_SDK.lbUserUpdate(Stardust_LbUserUpdateOptions("Me", null, "US")) { code, _, _ -> updated = code }
        Stardust_SDK.lbScore(400)
        // Waits for both the profile callback and the score request to reach the server.
        until("score and profile") { updated != null && server.requests("/sdk/api/lb/score").isNotEmpty() }
        assertEquals(1, updated)
        val pages = mutableListOf<List<Stardust_DataLbQuery>>()
        // Two calls read consecutive pages: the first gives ranks 1 and 2, the second rank 3 with
        // Bob.
        Stardust_SDK.lbGlobalQuery { _, _, rows -> pages += rows }
        Stardust_SDK.lbGlobalQuery { _, _, rows -> pages += rows }
        until("two pages") { pages.size == 2 }
        assertEquals(listOf("Ann", "Me"), pages[0].map { it.name })
        assertEquals("US", pages[0][1].country)
        assertEquals(listOf(3 to "Bob"), pages[1].map { it.rank to it.name })
    }

    @Test
    fun h_localStringsAndServerTime() {
        Stardust_SDK.localSetString("stage", "12")
        assertEquals("12", Stardust_SDK.localGetString("stage"))
        var time: Long? = null
        Stardust_SDK.getTime1 { code, _, t -> time = if (code == 1) t else -1 }
        until("time") { time != null }
        // The answer is in seconds and is compared to local time within 60 seconds; a code other
        // than 1 stores -1 and fails.
        assertEquals(System.currentTimeMillis() / 1000.0, time!!.toDouble(), 60.0)
    }

    @Test
    fun i_pushMessageReachesTheDownEvents() {
        // The extras go in as a messaging-event intent, and the service is created and started as
        // for a delivered message.
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            .putExtra("_e", "seg").putExtra("_d", "vip").putExtra("_v", "2")
        Robolectric.buildService(Stardust_MessageService::class.java, intent).create().startCommand(0, 1)
        until("down event") { events("down").isNotEmpty() }
        // The down event's d value equals the _d extra, and the analytics user property seg then
        // takes the same value.
        assertEquals("vip", events("down").single().value("d"))
        until("segment") { FirebaseAnalytics.getInstance(AppActivity.instance).userProperties["seg"] == "vip" }
    }

    @Test
    fun j_activityLifecycleReachesTheSdk() {
        // Set before the restart so that the resume can be checked to consume it.
        LaunchUriHolder.setPendingUri(Uri.parse("com.fenveto.en://main?from=test"))
        // Pausing and stopping should send the stop report; starting and resuming then takes the
        // pending link.
        game.pause().stop()
        until("stop event") { server.events("/flowsdk/stop").isNotEmpty() }
        game.start().resume()
        assertNull("OnResume took the launch uri", LaunchUriHolder.pendingUri)
        // A result of 0 is PERMISSION_GRANTED for the notification permission.
        game.get().onRequestPermissionsResult(6012, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        until("permission result handled") { ShadowLog.getLogs().any { it.msg.endsWith("请求权限回调 授予成功") } }
        // Waits for a start report whose f field is "3".
        until("restart event") { server.events("/flowsdk/start").any { it.data!!["f"] == JsonPrimitive("3") } }
    }

    @Test
    fun k_uploadsFailedWhileTheServerIsDownAreRetried() {
        // The port is kept so the restarted server listens where the app already points.
        val port = server.port
        server.stop()
        Stardust_SDK.pushEvent("offline", emptyMap())
        // Waits until the upload has failed at least once, so the event seen later can only come
        // from a retry.
        until("failed upload") { ShadowLog.getLogs().any { it.msg.contains("request fail,tbl=app_log") } }
        server.start(port)
        until("retried upload") { events("offline").isNotEmpty() }
    }

    @Test
    fun z_heartbeatFollowsItsPeriod() {
        // Waits until 75 s after init, minus the time already spent, for the first heartbeat1. If
        // that moment has already passed and no heartbeat is there, the check fails at once. The
        // z_ prefix makes this test run last.
        until("heartbeat", initAt + 75000 - System.currentTimeMillis()) { events("heartbeat1").isNotEmpty() }
        assertEquals("1", events("heartbeat1").first().value("h_time"))
    }
}
