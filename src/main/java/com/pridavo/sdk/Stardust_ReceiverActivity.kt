/*
 * Routes URIs through a short-lived entry activity chosen by the URI host. A "main" host stores
 * the URI with LaunchUriHolder and may start the app's launch intent. Any other host is looked up
 * in host2ActivityClass. Classes registered through startInternalActivity are InternalActivity
 * subclasses that run inside this activity, which acts as the tracked current activity until their
 * finish lambda runs. Other classes are started as ordinary activities with the URI forwarded.
 * Every path except the internal one ends in finish().
 */
package com.pridavo.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.safedk.android.utils.Logger
import com.pridavo.sdk.business.init.HeartBeatLifecycle
import com.pridavo.sdk.business.init.LaunchUriHolder
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.toStardustException
import kotlinx.atomicfu.atomic

class Stardust_ReceiverActivity : Activity() {

    companion object {
        // Activity classes to launch, keyed by the host of the receiver URI
        @JvmStatic
        internal val host2ActivityClass = mutableMapOf<String, Class<*>>()

        private val internalActivityCounter = atomic(0)

        @JvmStatic
        fun startInternalActivity(clazz: Class<out InternalActivity>) {
            // The atomic counter gives each call a distinct key, such as internal_1 then
            // internal_2, so two pending requests never share a map entry.
            val key = "internal_${internalActivityCounter.incrementAndGet()}"
            host2ActivityClass[key] = clazz
            // Requires ActivityTracker to hold an activity; the !! throws if none is tracked.
            val intent = Intent(
                ActivityTracker.getActivity()!!,
                Stardust_ReceiverActivity::class.java
            ).also {
                // The key becomes the URI host, which onCreate reads back through intent.data.host
                // to find the class.
                it.data = Uri.parse("InternalActivity://$key")
            }
            ActivityTracker.getActivity()!!.startActivityViaActivity(intent)


        }

        // Logs the launch and skips it when there is no intent
        private fun Context.startActivityViaContext(intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            startActivity(intent)
        }

        // Logs the launch and skips it when there is no intent
        private fun Activity.startActivityViaActivity(intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            startActivity(intent)
        }
    }

    /**
     * The activity that was current before an internal activity took over; the finish lambda
     * restores it.
     */
    private var applicationContextOld: Activity? = null
    private var internalActivity: InternalActivity? = null
    /**
     * Runs inside the receiver instead of as its own activity. It needs a no-argument constructor
     * because onCreate builds it by reflection, and it must call the given lambda to close the
     * receiver.
     */
    abstract class InternalActivity() {
        abstract fun onCreate(finish: () -> Unit)
    }

    /**
     * Results are forwarded to the SDK only while an internal activity is running, since only that
     * path keeps the receiver open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (internalActivity != null) {
            Stardust_SDKAndroid.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = intent.data?.host
        Napier.d {
            "ReceiverActivity::onCreate host=$host"
        }
        try {
            // The URI is kept for later pickup before deciding whether the app needs launching.
            if (host == "main") {
                LaunchUriHolder.setPendingUri(intent.data)
                // A count of 0 or 1 starts the package's launcher intent; a larger count leaves
                // the running activities as they are.
                if (HeartBeatLifecycle.activityCount().value <= 1) {
                    startActivityViaContext(packageManager.getLaunchIntentForPackage(packageName))
                }
            } else {
                // A null or unregistered host throws, and the catch below reports it before
                // finish().
                val activityClass = host2ActivityClass[host] ?: throw Exception("host invalid=$host")
                if (InternalActivity::class.java.isAssignableFrom(activityClass)) {
                    Napier.d {
                        "ReceiverActivity::InternalActivity - $activityClass"
                    }
                    // Entries are one-shot: once removed, a second launch with the same URI fails
                    // as an invalid host.
                    host2ActivityClass.remove(host)
                    internalActivity = activityClass.getDeclaredConstructor().newInstance() as InternalActivity
                    applicationContextOld = ActivityTracker.getActivity()
                    // The receiver becomes the tracked activity while the internal code runs; the
                    // lambda below finishes it and puts the previous activity back.
                    ActivityTracker.setActivity(activity = this)
                    internalActivity!!.onCreate {
                        finish()
                        ActivityTracker.setActivity(applicationContextOld)
                    }
                    // Returning skips the trailing finish(), so the receiver stays open until the
                    // internal activity calls its lambda.
                    return
                }
                // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target and clears
                // activities above it, instead of stacking a new copy.
                startActivityViaContext(Intent(this, activityClass).apply {
                    data = intent.data
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                })
            }
        } catch (t: Throwable) {
            ErrorReporter.reportException(t.toStardustException("ReceiverActivity_error"))
        }
        finish()
    }


    /**
     * Back presses are ignored, so the receiver closes only through finish().
     */
    override fun onBackPressed() {
    }
}
