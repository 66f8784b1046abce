/*
 * Application subclass that registers HeartBeatLifecycle with itself once base onCreate finishes.
 */
package com.pridavo.sdk

import android.app.Application
import com.pridavo.sdk.business.init.HeartBeatLifecycle

open class Stardust_Application : Application() {
    override fun onCreate() {
        super.onCreate()
        HeartBeatLifecycle.register(this)
    }
}
