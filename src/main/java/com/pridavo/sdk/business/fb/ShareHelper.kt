/*
 * Shares a link or a local image through the Facebook share dialog or the message dialog, and
 * reports the outcome to fn as 1 for success or 0 otherwise. share builds the content, registers a
 * ShareCallback on the shared callback manager and shows the dialog. Any failure during that setup
 * is reported and answered with fn(0) at once. Later outcomes arrive through ShareCallback once
 * FacebookManager forwards the activity result.
 */
package com.pridavo.sdk.business.fb

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.toStardustException
import android.graphics.BitmapFactory
import android.net.Uri

class ShareHelper {
    companion object{
        private val logger = ClassLogger(ShareHelper::class)
    }

    fun share(isMessage :Boolean,options: Stardust_SocialShareOptions,fn:(Int)->Unit){
        try {

            // A non-empty url takes precedence. When both url and imgPath are set, only the link
            // is shared.
            val content = if (!options.url.isNullOrEmpty()) {
                // share LinkContent
                ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(options.url))
                    .build()
            } else {
                // With neither a url nor an image path there is nothing to share. The exception is
                // caught below and ends as fn(0).
                if(options.imgPath.isNullOrEmpty()){
                    throw  Exception("options invalid")
                }
                // share photo
                var bitmap = BitmapFactory.decodeFile(options.imgPath)
                val photo=SharePhoto.Builder().setBitmap(bitmap)
                    .build();

                SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            }

            // A null tracked activity throws here, inside the try, and so also ends as fn(0).
            var shareDialog = if(isMessage) MessageDialog(ActivityTracker.activity!!) else ShareDialog(ActivityTracker.activity!!)
            shareDialog.registerCallback(
                FacebookManager.getCallbackManager(),
                ShareCallback(fn)
            )

            // A dialog that cannot show this content counts as a failure and goes through the same
            // report-and-0 path.
            if (shareDialog.canShow(content)) {
                shareDialog.show(content)
            } else {
                throw  Exception("canShow fail")
            }
        }catch (e:Throwable){
            // Every setup failure is wrapped with the "facebook_share_error" tag before being
            // reported, then fn receives 0 exactly once for this call.
            ErrorReporter.reportException(e.toStardustException("facebook_share_error"))
            fn(0)
        }
    }

    /**
     * Maps Facebook's three outcomes to fn: 1 for success and 0 for both cancel and error. Only
     * errors go to ErrorReporter.
     */
    class ShareCallback(private val fn:(Int)->Unit): FacebookCallback<Sharer.Result> {

        override fun onSuccess(result: Sharer.Result) {
            logger.info{"success"}
            fn(1)
        }
        override fun onCancel() {
            logger.info{"cancel"}
            fn(0)
        }

        override fun onError(error: FacebookException) {
            logger.error{"error"}
            ErrorReporter.reportException(error)
            fn(0)
        }
    }

}
