/*
 * Holds the request protocol and timeout; both are fixed when the class loads.
 */
package com.pridavo.sdk.common;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class NetworkConfig {
    public static final String protocol;
    public static final long timeout;

    static {
        // The stardust.protocol system property overrides the protocol, and "https" is used when
        // it is unset.
        protocol = System.getProperty("stardust.protocol", "https");
        // In milliseconds, as HttpRequest reads it.
        timeout = 10 * 1000L;
    }

    public static final String getProtocol() {
        return protocol;
    }

    public static final long getTimeout() {
        return timeout;
    }
}
