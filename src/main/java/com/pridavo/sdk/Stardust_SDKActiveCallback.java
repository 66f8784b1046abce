package com.pridavo.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Adapts a Kotlin two-argument function to the Java-side handle method.
 */
public abstract class Stardust_SDKActiveCallback<T> implements Function2<String, T, Unit> {
    public abstract void handle(String str, T t);

    @Override
    public Unit invoke(String p1, T p2) {
        handle(p1, p2);
        return null;
    }
}
