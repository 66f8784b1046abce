// Stand-in for ReLinker (com.getkeepsafe.relinker, served only as an AAR): loads a native library
// through System.loadLibrary.
package com.getkeepsafe.relinker;

import android.content.Context;

public final class ReLinker {

    private ReLinker() {
    }

    public static void loadLibrary(Context context, String library) {
        // There is no fallback to unpacking the library from the APK, which ReLinker tries when
        // System.loadLibrary fails.
        System.loadLibrary(library);
    }
}
