/*
 * Lets Java code implement a Kotlin three-argument callback, taking a result code, a message and
 * data, by overriding handle; invoke passes each call straight to handle.
 */
package com.pridavo.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public abstract class Stardust_SDKCallback<T> implements Function3<Integer, String, T, Unit> {
    public abstract void handle(int code, String msg, T data);

    @Override
    public Unit invoke(Integer code, String msg, T data) {
        // Unboxing throws NullPointerException when code is null.
        handle(code, msg, data);
        return null;
    }
}
