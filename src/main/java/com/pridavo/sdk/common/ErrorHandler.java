/*
 * A single callback that receives a throwable when an error is reported.
 */
package com.pridavo.sdk.common;

public interface ErrorHandler {
    void onError(Throwable t);
}
