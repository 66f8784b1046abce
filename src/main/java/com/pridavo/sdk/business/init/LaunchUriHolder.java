/*
 * Holds a launch uri in a static field until it is taken, reports the native check result, starts
 * the heart beat, and at launch exchanges down-event versions with the server.
 */
package com.pridavo.sdk.business.init;

import android.net.Uri;

import com.pridavo.sdk.AdInitializer;
import com.pridavo.sdk.business.down.DownEventHandler;
import com.pridavo.sdk.business.down.DownEventManager;
import com.pridavo.sdk.business.down.DownEventUploader;
import com.pridavo.sdk.common.ErrorReporter;
import io.github.aakira.napier.Napier;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;

public final class LaunchUriHolder {

    /**
     * setPendingUri sets this field and takePendingUri clears it; null means no uri is waiting.
     */
    public static Uri pendingUri;

    public static final void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    /**
     * A failure, including a result of 0, is reported as a non-fatal exception and is never thrown
     * to the caller.
     */
    public static final void checkNativeLib() {
        try {
            int result = AdInitializer.INSTANCE.e();
            Napier.INSTANCE.i(null, null, () -> "native check=" + result);
            if (result == 0) {
                throw new Exception("native check=0");
            }
        } catch (Throwable e) {
            ErrorReporter.INSTANCE.reportException(e, false);
        }
    }

    /**
     * Gets the lazily created HeartBeatLifecycle instance and starts its heart beat.
     */
    public static final void runInitTask() {
        ((HeartBeatLifecycle) HeartBeatLifecycle.Companion.getInstanceLazy().getValue()).startHeartBeat();
    }

    /**
     * Sends the down-event versions held (empty when none) to the server and hands each newer
     * event it answers to DownEventManager. A failed request changes nothing.
     */
    public static final void runAppLaunchTasks() {
        // A handler with a null version is sent with "", so the server still sees its event name;
        // if two handlers share an event name, the one iterated later overwrites the earlier.
        Map<String, String> versions = new HashMap<>();
        for (DownEventHandler handler : DownEventManager.INSTANCE.getHandlers().values()) {
            String version = handler.getVersionRef().getValue();
            versions.put(handler.getEvent(), version == null ? "" : version);
        }
        new DownEventUploader().uploadEvents(versions, res -> {
            if (res != null) {
                for (Map.Entry<String, Pair<String, String>> e : res.entrySet()) {
                    // Each answer maps an event name to a pair; the pair's first and second values
                    // go in as the second and third arguments, with true last.
                    DownEventManager.handleEvent(e.getKey(), e.getValue().getFirst(), e.getValue().getSecond(), true);
                }
            }
            return Unit.INSTANCE;
        });
    }

    // Returns the pending uri once and clears it.
    public static final Uri takePendingUri() {
        // Because the field is cleared, a second call returns null until setPendingUri runs again.
        Uri uri = pendingUri;
        pendingUri = null;
        return uri;
    }
}
