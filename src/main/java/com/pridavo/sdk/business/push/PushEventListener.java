/*
 * Receives ad click, ad revenue, registration and login events, each with extra parameters keyed
 * by PushEventKey.
 */
package com.pridavo.sdk.business.push;

import java.util.Map;

/** Listens to push events. */
public interface PushEventListener {
    void onAdClick(Map<PushEventKey, ? extends Object> additionalParams);

    void onAdRevenue(Map<PushEventKey, ? extends Object> additionalParams);

    void onRegistration(Map<PushEventKey, ? extends Object> additionalParams);

    void onLogin(Map<PushEventKey, ? extends Object> additionalParams);
}
