package com.pridavo.sdk.common

import android.app.Activity
import com.pridavo.sdk.AdInitializer
import com.pridavo.sdk.common.storage.MmkvStore
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

object ActivityTracker {
    @JvmField
    @Volatile
    var activity: Activity? = null

    @Volatile
    private var adId: String? = null

    private val adCheckResult: AtomicRef<Boolean?> = atomic<Boolean?>(null) // null = not checked yet

    @JvmStatic
    fun getActivity(): Activity? {
        return activity
    }

    /**
     * Whether the current ad id is one of the configured app ids; the result is cached.
     */
    fun hasAdId(): Boolean {
        val cached: Boolean? = adCheckResult.value
        if (cached != null) return cached
        // A null id returns false without caching, so a later call can still run the check.
        val currentAdId = adId ?: return false
        val result: Boolean = currentAdId in SdkConfig.APP_IDS.split(",")
        adCheckResult.value = result
        return result
    }

    @JvmStatic
    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /** Stores the activity, initializes storage and AdInitializer, and loads the saved ad id. */
    internal fun initWithActivity(reporter: ErrorReporter, activity: Activity) {
        // Storage must be initialized before the saved ad id is read below.
        setActivity(activity)
        MmkvStore.init()
        AdInitializer.init()
        // A missing key becomes an empty id rather than null, so hasAdId runs the lookup instead of
        // returning early.
        adId = MmkvStore.getStore().getString("ad_id") ?: ""
    }

    internal fun setAdId(reporter: ErrorReporter, id: String) {
        adId = id
    }

    internal fun ErrorReporter.getAdId(): String? {
        return adId
    }
}
