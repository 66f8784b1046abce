/*
 * Declares one shared constant, NONE, whose value is -1.
 */
package com.pridavo.sdk.common.event;

public final class EventConstants {
    public static final int NONE = -1;

}
