/*
 * Exposes the shared DialogHandler singleton as the SDK's WebBridge business object.
 */
package com.pridavo.sdk;

import com.pridavo.sdk.business.WebBridge;
import com.pridavo.sdk.business.yingxiongmaoxiantuan.DialogHandler;

public final class StardustInstances {
    public static final WebBridge getBusiness() {
        return DialogHandler.INSTANCE;
    }
}
