package com.pridavo.sdk.business.push;

import java.util.Map;

/** Listens to push events. */
public interface PushEventListener {
    /**
     * Every event passes its data as a map keyed by PushEventKey.
     */
    void onTokenRefreshed(Map<PushEventKey, ? extends Object> additionalParams);

    void onMessageReceived(Map<PushEventKey, ? extends Object> additionalParams);

    void onNotificationOpened(Map<PushEventKey, ? extends Object> additionalParams);

    void onNotificationDismissed(Map<PushEventKey, ? extends Object> additionalParams);
}
