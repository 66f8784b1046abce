/*
 * Lets Java code implement a Kotlin two-argument event callback, taking an event name and data, by
 * overriding handle.
 */
package com.pridavo.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public abstract class Stardust_SDKActiveCallback<T> implements Function2<String, T, Unit> {
    public abstract void handle(String event, T data);

    @Override
    public Unit invoke(String event, T data) {
        handle(event, data);
        return null;
    }
}
