/*
 * Looks up resources by name in the context's own package, converts between dp, sp and pixels,
 * reads manifest meta-data, and loads bitmaps from Base64 text or a URL. Identifier lookups return
 * 0 when no resource has that name. getStringOrNull turns that 0 into null by catching the
 * exception getString throws for it. URL loading is split in two: loadBitmapAsync moves the
 * blocking download onto a Dispatcher worker, and downloadBitmap hands the result back on the main
 * thread.
 */
package com.pridavo.sdk.helper

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.util.getBundleString
import okhttp3.OkHttpClient
import okhttp3.Request

object ResourceHelper{
    fun getAttrId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "attr", context.packageName)
    }

    fun getColorId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "color", context.packageName)
    }

    fun getDimenId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "dimen", context.packageName)
    }

    fun getDrawableId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun getViewId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "id", context.packageName)
    }

    fun getLayoutId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "layout", context.packageName)
    }

    fun getMenuId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "menu", context.packageName)
    }

    fun getMetaData(context: Context, key: String): String {
        val metaData = getApplicationInfo(context).metaData
        // Gives "" when the app has no meta-data bundle or when getBundleString returns null for
        // the key.
        return metaData?.getBundleString(key) ?: ""
    }


    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    /** Returns the localized string for `name` or null if it cannot be resolved. */
    fun getStringOrNull(context: Context, name: String): String? {
        return try {
            context.getString(getStringId(context, name))
        } catch (t: Throwable) {
            null
        }
    }

    /** Returns the string resource called `name` from the tracked activity, or "" if there is none. */
    fun resString(name: String): String {
        // Needs a tracked activity, because the !! here throws otherwise and sits outside the try
        // in getStringOrNull.
        return getStringOrNull(ActivityTracker.activity!!, name) ?: ""
    }

    /**
     * These extensions compile to the same JVM signatures (Context, String) as the member
     * functions of the same name, so each needs a distinct JvmName.
     */
    @JvmName("getLayoutIdExt")
    fun Context.getLayoutId(name: String): Int = getLayoutId(this, name)

    @JvmName("getViewIdExt")
    fun Context.getViewId(name: String): Int = getViewId(this, name)

    @JvmName("getStringOrNullExt")
    fun Context.getStringOrNull(name: String): String? = getStringOrNull(this, name)

    fun getStyleId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "style", context.packageName)
    }

    fun dpToPx(context: Context, dp: Float): Int {
        val metrics = context.resources.displayMetrics
        val fpixels = metrics.density * dp
        // Adding 0.5 before truncating rounds half up for non-negative values: density 2.75 and 10
        // dp give 27.5 + 0.5 = 28 px.
        return (fpixels + 0.5f).toInt()
    }

    fun pxToDp(context: Context, px: Float): Int {
        val metrics = context.resources.displayMetrics
        val fdp = px / metrics.density
        return (fdp + 0.5f).toInt()
    }

    fun pxToSp(context: Context, px: Float): Int {
        val metrics = context.resources.displayMetrics
        // scaledDensity includes the user's font scale, so sp conversions differ from dp ones when
        // text is enlarged.
        val fsp = px / metrics.scaledDensity
        return (fsp + 0.5f).toInt()
    }

    fun spToPx(context: Context, sp: Float): Int {
        val metrics = context.resources.displayMetrics
        val fpixels = metrics.scaledDensity * sp
        return (fpixels + 0.5f).toInt()
    }
    fun getApplicationInfo(context: Context): ApplicationInfo {
        return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    }

    fun getActivityMetaData(key:String): String {
        return getMetaData(ActivityTracker.activity!!,key)
    }



    // ── Bitmap loading ────────────────────────────────────────────────────────

    private fun downloadBitmap(url: String, function: (Bitmap?) -> Unit) {
        // execute blocks until the response arrives, so this must run off the main thread, which
        // loadBitmapAsync arranges.
        val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        // Closing the response also closes its body and frees the connection.
        response.use {
            if (response.isSuccessful && response.body != null) {
                // decodeStream yields null when the body isn't an image, so the callback can
                // receive null even on a successful response.
                val bitmap = BitmapFactory.decodeStream(response.body!!.byteStream())
                Dispatcher.runOnMainThread { function(bitmap) }
            } else {
                Dispatcher.runOnMainThread { function(null) }
            }
        }
    }

    fun decodeBase64Bitmap(data: String): Bitmap? = try {
        // Malformed Base64 throws, is reported and returns null. Valid Base64 that isn't an image
        // also gives null from decodeByteArray.
        val bytes = Base64.decode(data, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (t: Throwable) {
        ErrorReporter.reportException(t);null
    }

    /** Downloads a bitmap from `url` in the background and passes it to `fn`. */
    fun loadBitmapAsync(url: String, fn: (Bitmap?) -> Unit) {
        Dispatcher.executeAsync { downloadBitmap(url,fn) }
    }

}
