package com.pridavo.sdk.business.init;

import android.net.Uri;

import com.pridavo.sdk.AdInitializer;
import com.pridavo.sdk.common.ErrorReporter;
import com.pridavo.sdk.common.logger.Logger3;

public final class LaunchUriHolder {

    public static Uri pendingUri;

    /**
     * Replaces any uri that has not been taken yet.
     */
    public static final void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    public static final void checkNativeLib() {
        try {
            // Zero is turned into an exception so it gets reported the same way as a thrown error.
            // Nothing escapes to the caller.
            int result = AdInitializer.INSTANCE.e();
            Logger3.info(Logger3.INSTANCE, null, null, () -> "native check=" + result, 3, null);
            if (result == 0) {
                throw new Exception("native check=0");
            }
        } catch (Throwable e) {
            ErrorReporter.reportException(ErrorReporter.INSTANCE, e, false, 2, null);
        }
    }

    /**
     * The heartbeat instance is created lazily on the first call.
     */
    public static final void runInitTask() {
        ((HeartBeatLifecycle) HeartBeatLifecycle.getInstanceLazy().getValue()).startHeartBeat();
    }

    // Returns the pending uri once and clears it.
    public static final Uri takePendingUri() {
        Uri uri = pendingUri;
        pendingUri = null;
        return uri;
    }
}
