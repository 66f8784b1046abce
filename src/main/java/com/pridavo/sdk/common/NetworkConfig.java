package com.pridavo.sdk.common;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class NetworkConfig {
    public static final String protocol;
    public static final long timeout;

    static {
        protocol = "https";
        // Holds the packed Long form of a Kotlin Duration, not a plain count of seconds or
        // milliseconds.
        timeout = DurationKt.toDuration(10, DurationUnit.SECONDS);
    }

    public static final String getProtocol() {
        return protocol;
    }

    public static final long getTimeout() {
        return timeout;
    }
}
