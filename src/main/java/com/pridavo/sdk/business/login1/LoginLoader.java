/*
 * Loads login attributes asynchronously; the callback receives a map of attributes and a
 * throwable, and cancel is offered alongside.
 */
package com.pridavo.sdk.business.login1;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface LoginLoader {
    void loadAttributes(Function2<? super Map<String, String>, ? super Throwable, Unit> callback);

    void cancel();
}
