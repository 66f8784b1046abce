/*
 * Turns raw sensor degrees into a quarter-turn angle for the caller's OrientationListener; nothing
 * is reported until init has been called.
 */
package com.cocos.game;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Follows the device's rotation through the orientation sensor and reports it, snapped to 0, 90,
 * 180 or 270 degrees, on every sensor report.
 */
public class ScreenOrientationHelper {

    public interface OrientationListener {
        void onOrientationChanged(int screenOrientation);
    }

    private OrientationEventListener orientationEventListener;

    public void init(Activity activity, OrientationListener listener) {
        orientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) return;
                // Adding 45 before dividing rounds to the nearest quarter: 44 gives 0, 45 gives
                // 90, 314 gives 270, and 315 gives 4 % 4 = 0, so readings near a full turn wrap to
                // 0.
                listener.onOrientationChanged((degrees + 45) / 90 % 4 * 90);
            }
        };
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }
}
