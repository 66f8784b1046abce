// Stand-in for the Facebook SDK's com.facebook.internal.FacebookDialogBase, the base of ShareDialog
// and MessageDialog. show starts the dialog's Intent for a result (recorded in shownIntents); a
// test supplies the user's answer as that activity result, which the app hands to
// CallbackManager.onActivityResult: RESULT_OK is a share (extra "post_id"), RESULT_OK with extra
// "error" an error, RESULT_CANCELED a cancel.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FacebookDialogBase {
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_PHOTO_COUNT = "photo_count";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";

    /** Every share Intent started, oldest first. */
    public static final List<Intent> shownIntents = new CopyOnWriteArrayList<>();

    private final Activity activity;
    private final int requestCode;
    private final String action;

    protected FacebookDialogBase(Activity activity, int requestCode, String action) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.action = action;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(requestCode, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else {
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
            }
        });
    }

    /** A link needs its URL; pictures need at least one with a bitmap. */
    public boolean canShow(ShareContent content) {
        if (content instanceof ShareLinkContent) return ((ShareLinkContent) content).getContentUrl() != null;
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() != null) return true;
            }
        }
        return false;
    }

    public void show(ShareContent content) {
        if (!canShow(content)) throw new FacebookException("content cannot be shared by this dialog");
        // The Intent is aimed at the app's own package, while the SDK's dialog opens the Facebook
        // app or a web dialog.
        Intent intent = new Intent(action).setPackage(activity.getPackageName());
        if (content instanceof ShareLinkContent) {
            intent.putExtra(EXTRA_LINK, ((ShareLinkContent) content).getContentUrl().toString());
        } else {
            intent.putExtra(EXTRA_PHOTO_COUNT, ((SharePhotoContent) content).getPhotos().size());
        }
        shownIntents.add(intent);
        activity.startActivityForResult(intent, requestCode);
    }
}
