/*
 * Declared in Java with Kotlin Function1 callbacks, so Kotlin lambdas fit directly, while Java
 * lambdas passed in must return Unit.INSTANCE.
 */
package com.pridavo.sdk.business.push;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Push operations, each reporting its outcome through a callback.
 */
public interface PushEventStore {
    void insert(String path, String data, Function1<Object, Unit> fn);

    void delete(Object id, Function1<? super Boolean, Unit> fn);

    void loadFirst(Function1<? super Map<String, ? extends Object>, Unit> fn);
}
