/*
 * Collects device, app and display facts for the SDK, mostly through the activity held by
 * ActivityTracker, so those members need a tracked activity. Getters that catch errors report them
 * and fall back to a fixed value ("", "0.0.0", "0x0" or null). isTablet, isLandscape and
 * copyToClipboard let failures propagate. deviceId is the only stateful member: its first computed
 * value is stored in MmkvStore and returned from then on.
 */
package com.pridavo.sdk.helper

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import com.pridavo.sdk.common.ActivityTracker
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.capitalize
import java.util.UUID

object DeviceInfoHelper {

    fun isTablet(context: Context): Boolean {
        // True for both the large and xlarge size buckets, because the masked value is compared
        // with >= LARGE.
        val xlarge =
            (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        // Physical size comes from pixels over dpi. For example, 1080 px at 420 xdpi is 2.57 in
        // and 2340 px at 420 ydpi is 5.57 in, a diagonal of about 6.1 in, so such a phone counts
        // as a tablet only through the layout bucket.
        val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi
        val diagonalInches = Math.sqrt(Math.pow(heightInches.toDouble(), 2.0) + Math.pow(widthInches.toDouble(), 2.0))
        val largeScreen = diagonalInches >= 7.0
        return xlarge || largeScreen
    }

    fun getAppName(): String {
        try {
            val context: Context = ActivityTracker.activity!!
            val packageManager = context.packageManager
            val info = packageManager.getPackageInfo(ActivityTracker.activity!!.packageName, 0)
            // When the label isn't a string resource, labelRes is 0 and getString throws, so the
            // catch returns "".
            return ActivityTracker.activity!!.resources.getString(info.applicationInfo!!.labelRes)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return ""
    }

    val deviceId: String
        get() {
        // A stored ID always wins, and Settings is read only when none is stored yet.
        return MmkvStore.getStore().getString("device_id") ?: run {
            var id: String? = null
            try {
                val context: Context = ActivityTracker.activity!!
                id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Throwable) {
                Napier.e(e, "DeviceInfoHelper") {"getDeviceId fail"}
            }
            // Missing, known-invalid or all-zero Android IDs are replaced by a random UUID
            val deviceId = if (id.isNullOrEmpty() || id == "9774d56d682e549c" || Regex("^0+$").containsMatchIn(id)) {
                UUID.randomUUID().toString()
            } else {
                id
            }
            // Persisting the result keeps even a random UUID fallback stable across calls and
            // restarts.
            MmkvStore.getStore().putString("device_id", deviceId)
            deviceId
        }
    }

    val deviceModel: String
        get() {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive: manufacturer "motorola" with model "motorola edge" gives
        // capitalize(model), but "samsung" with "Galaxy S21" gives capitalize("samsung") + "
        // Galaxy S21".
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    val osVersion: String
        get() {
        return Build.VERSION.RELEASE
    }

    val appVersion: String
        get() {
        var result = "0.0.0"
        try {
            val packageInfo: PackageInfo =
                ActivityTracker.activity!!.packageManager.getPackageInfo(ActivityTracker.activity!!.packageName, PackageManager.GET_CONFIGURATIONS)
            result = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                packageInfo.versionName + "." + packageInfo.versionCode
            } else {
                packageInfo.versionName + "." + packageInfo.longVersionCode
            }
        } catch (e: Throwable) {
            Napier.e(e, "DeviceInfoHelper") {"getPackageVersion fail"}
        }
        return result
    }

    val screenSize: String
        get() {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = ActivityTracker.activity!!.windowManager.currentWindowMetrics
                val insets = windowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                // Only the left and right system-bar insets are taken off the width, and the
                // height stays the full window bound. For example, bounds 1080x2400 with no side
                // insets give "1080x2400".
                val width = (windowMetrics.bounds.width() - insets.left - insets.right).toString() + "x" + windowMetrics.bounds.height()
                width
            } else {
                val displayMetrics = DisplayMetrics()
                ActivityTracker.activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
                val width = displayMetrics.widthPixels.toString() + "x" + displayMetrics.heightPixels
                width
            }
        } catch (e: Throwable) {
            Napier.e(e, "DeviceInfoHelper") {"getScreenSize fail"}
            "0x0"
        }
    }

    val isLandscape: Boolean
        get() {
            val config = ActivityTracker.activity!!.resources.configuration
            // Undefined or any other orientation is treated as not landscape.
            return when (config.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> true
                Configuration.ORIENTATION_PORTRAIT -> false
                else -> false
            }
        }

    val appIcon: Bitmap?
        get() {
            try {
                val context: Context = ActivityTracker.activity!!
                val packageManager = context.packageManager
                val applicationInfo = packageManager.getApplicationInfo(ActivityTracker.activity!!.packageName, 0)
                // decodeResource returns null when the icon isn't a decodable bitmap, such as an
                // XML drawable.
                return BitmapFactory.decodeResource(ActivityTracker.activity!!.resources, applicationInfo.icon)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return null
        }

    fun copyToClipboard(text: String, label: String = "Copied Text") {

        val clipboard = ActivityTracker.activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
    }
}
