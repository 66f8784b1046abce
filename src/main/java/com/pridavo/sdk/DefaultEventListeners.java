/*
 * Builds the SDK's default event handler providers: a social share handler, then a float event
 * handler, both newly created on each call.
 */
package com.pridavo.sdk;

import com.pridavo.sdk.business.float_.FloatEventHandler;
import com.pridavo.sdk.business.social.SocialShareHandler;
import com.pridavo.sdk.common.event.HandlerProvider;

public final class DefaultEventListeners {
    public static final HandlerProvider[] createListeners() {
        return new HandlerProvider[]{new SocialShareHandler(), new FloatEventHandler()};
    }
}
