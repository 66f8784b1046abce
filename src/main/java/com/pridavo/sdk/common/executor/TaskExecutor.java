package com.pridavo.sdk.common.executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Takes Kotlin Function0 types, so Kotlin lambdas can be passed directly.
 */
public interface TaskExecutor {
    void post2(Function0<Unit> run);

    void waitUntil(long waitSpan, Function0<Boolean> predicate);

    void postDelayed2(long delay, Function0<Unit> run);
}
