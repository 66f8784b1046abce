// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: Play
// services count as available when the package com.google.android.gms is installed on the device.
// A test makes them available by installing that package, e.g. with Robolectric's
// shadowOf(packageManager).installPackage(PackageInfo with packageName "com.google.android.gms").
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only the package's presence is checked; Play services also checks its version and
            // whether it is enabled, with codes this stub never returns.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
