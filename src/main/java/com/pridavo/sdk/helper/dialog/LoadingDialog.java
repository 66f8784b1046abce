/*
 * Shows a progress dialog on the activity from ActivityTracker.getActivity(), using a light
 * Material dialog theme and a default loading message.
 */
package com.pridavo.sdk.helper.dialog;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.pridavo.sdk.common.ActivityTracker;

public final class LoadingDialog extends ProgressDialog {

    public LoadingDialog() {
        super(ActivityTracker.getActivity(), android.R.style.Theme_Material_Light_Dialog_MinWidth);
        // The default text; a message set before the first show replaces it.
        setMessage("Loading......");
    }

    @Override
    @kotlin.Deprecated(message = "Deprecated in Java")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These calls stop the back key and touches outside the dialog from closing it, so the
        // code that shows it must also dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
