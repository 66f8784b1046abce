// Stand-in for SafeDK's com.safedk.android.internal.DexBridge: a pass-through, the application
// starts as without SafeDK.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
