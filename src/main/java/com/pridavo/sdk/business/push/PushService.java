package com.pridavo.sdk.business.push;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Push operations, each reporting its outcome through a callback.
 */
public interface PushService {
    void sendRequest(String urlPart, String eventName, Function1<Object, Unit> record);

    void sendMessage(Object msg, Function1<? super Boolean, Unit> attempt);

    void registerToken(Function1<? super Map<String, ? extends Object>, Unit> registered);
}
