package com.pridavo.sdk.common.event;

/**
 * Declares an empty final event utility class; it has no members.
 */
public final class EventUtils {
}
