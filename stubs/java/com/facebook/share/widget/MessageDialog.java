// Stand-in for the Facebook SDK's com.facebook.share.widget.MessageDialog: sends a link or pictures
// in a message (see FacebookDialogBase for how a test answers it).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;

public class MessageDialog extends FacebookDialogBase {
    public static final int REQUEST_CODE = 64208;
    public static final String ACTION_MESSAGE = "com.facebook.platform.MESSAGE";

    public MessageDialog(Activity activity) {
        super(activity, REQUEST_CODE, ACTION_MESSAGE);
    }
}
