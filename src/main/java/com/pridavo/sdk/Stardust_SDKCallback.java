package com.pridavo.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public abstract class Stardust_SDKCallback<T> implements Function3<Integer, String, T, Unit> {
    public abstract void handle(int i, String str, T t);

    @Override
    public Unit invoke(Integer p1, String p2, T p3) {
        // Unboxing p1 throws NullPointerException when the code argument is null.
        handle(p1, p2, p3);
        return null;
    }
}
