/*
 * Keeps a login session: creates it from login data, refreshes it for a uid through an update
 * callback, and returns or removes the current one.
 */
package com.pridavo.sdk.business.login1;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface LoginSessionStore {
    SessionWrapper createSession(LoginData data, boolean autoRefreshToken);

    boolean refreshSession(String uid, Function1<? super SessionWrapper, Unit> update);

    SessionWrapper get();

    void remove();
}
