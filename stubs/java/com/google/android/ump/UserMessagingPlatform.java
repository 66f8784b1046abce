// Stand-in for Google's User Messaging Platform com.google.android.ump.UserMessagingPlatform.
// formRequired (default false) is the test's switch for a user who must be asked for consent.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public static volatile boolean formRequired = false;

    private static final ConsentInformation INFORMATION = new ConsentInformation();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFORMATION;
    }

    /**
     * Answers from the shared ConsentInformation alone, ignoring the context and making no network
     * request, unlike UMP, which fetches the form.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (INFORMATION.isConsentFormAvailable()) onSuccess.onConsentFormLoadSuccess(new ConsentForm(INFORMATION));
            else onFailure.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
        });
    }
}
