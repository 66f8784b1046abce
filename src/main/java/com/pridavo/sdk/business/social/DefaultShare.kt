/*
 * Builds an ACTION_SEND intent and opens it in a chooser on the tracked activity, reporting the
 * outcome through an integer callback.
 */
package com.pridavo.sdk.business.social

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.util.toStardustException

/**
 * Shares through the system share sheet, for every type without its own dialog.
 */
object DefaultShare {

    /**
     * A non-empty url is shared as text; otherwise the image at imgPath is added to the media store
     * and shared from there. fn gets 1 once the sheet is shown and 0 on invalid options or any
     * failure.
     */
    fun share(options: Stardust_SocialShareOptions, fn: (Int) -> Unit) {
        try {
            // With no tracked activity, the !! throws, and the catch turns that into fn(0).
            val activity = ActivityTracker.activity!!
            val intent = Intent(Intent.ACTION_SEND)
            // url takes precedence: when both url and imgPath are set, only the url text is
            // shared.
            if (!options.url.isNullOrEmpty()) {
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, options.url)
            } else {
                if (options.imgPath.isNullOrEmpty()) {
                    throw Exception("options invalid")
                }
                // insertImage copies the file at imgPath into the shared image store and returns a
                // content URI string, or null on failure.
                @Suppress("DEPRECATION")
                val uri = MediaStore.Images.Media.insertImage(activity.contentResolver, options.imgPath, null, null)
                    ?: throw Exception("image insert fail")
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                // Lets the app picked in the chooser read the media-store URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(intent, null))
            // 1 means the chooser was started, not that anything was shared.
            fn(1)
        } catch (e: Throwable) {
            ErrorReporter.reportException(e.toStardustException("default_share_error"))
            fn(0)
        }
    }
}
