package com.pridavo.sdk.business;

import com.pridavo.sdk.common.executor.Dispatcher;
import kotlin.Unit;

public final class LogDispatcher {

    /**
     * Null or empty messages are dropped. Otherwise the dialog is posted to the main thread, so
     * this returns before anything is shown.
     */
    public static final void logAsync(boolean enabled, String message) {
        if (message != null && message.length() != 0) {
            Dispatcher.INSTANCE.runOnMainThread(() -> logMessage(enabled, message));
        }
    }

    /**
     * Returns Unit so it can be used as the body of a Kotlin function.
     */
    public static final Unit logMessage(boolean enabled, String message) {
        // Java cannot use the Kotlin default, so the third argument's default null is passed.
        DialogLauncher.showUrlDialog(enabled, message, null);
        return Unit.INSTANCE;
    }
}
