// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: shares a link or pictures
// (see FacebookDialogBase for how a test answers it).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;

public class ShareDialog extends FacebookDialogBase {
    public static final int REQUEST_CODE = 64207;
    public static final String ACTION_SHARE = "com.facebook.platform.SHARE";

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE, ACTION_SHARE);
    }
}
