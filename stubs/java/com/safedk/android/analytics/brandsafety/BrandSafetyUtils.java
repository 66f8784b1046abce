// Stand-in for SafeDK's com.safedk.android.analytics.brandsafety.BrandSafetyUtils: a pass-through,
// the Intent is left as it is and still starts.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String packageName) {
    }
}
