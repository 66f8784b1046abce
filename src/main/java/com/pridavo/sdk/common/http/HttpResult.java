/*
 * Wraps an HTTP response whose status, headers and body bytes come from subclasses. Through
 * jsonLazy, toJsonObject parses the body into JSON by way of parseData on the first call and
 * reuses that cached object after that.
 */
package com.pridavo.sdk.common.http;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.pridavo.sdk.common.util.ByteSource;
import kotlinx.serialization.json.JsonObject;

public abstract class HttpResult {

    // The body is parsed into JSON on first access only.
    public final Lazy<JsonObject> jsonLazy = LazyKt.lazy(() -> parseData(this));

    public static final JsonObject parseData(HttpResult result) {
        return result.getData().toJsonObject();
    }

    public abstract int getStatus();

    public abstract String getHeader(String name);

    public abstract ByteSource getData();

    public final JsonObject toJsonObject() {
        return jsonLazy.getValue();
    }

    @Override
    public String toString() {
        // The body part is whatever the ByteSource's toString returns.
        return "status=" + getStatus() + ",body=" + getData();
    }

}
