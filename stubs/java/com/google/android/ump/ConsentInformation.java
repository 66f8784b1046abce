// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentInformation. An
// update succeeds (on the main looper); consent is then NOT_REQUIRED with no form, unless a test
// set UserMessagingPlatform.formRequired, which makes it REQUIRED with a form to show.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private volatile int consentStatus = ConsentStatus.UNKNOWN;
    private volatile boolean formAvailable;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // The activity and parameters are ignored and onFailure is never called, while the real
        // update can fail, for example without a network.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (consentStatus != ConsentStatus.OBTAINED) {
                boolean required = UserMessagingPlatform.formRequired;
                consentStatus = required ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
                formAvailable = required;
            }
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    void formShown() {
        consentStatus = ConsentStatus.OBTAINED;
    }
}
