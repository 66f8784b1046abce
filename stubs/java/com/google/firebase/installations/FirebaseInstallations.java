// Stand-in for Firebase Installations (com.google.firebase.installations.FirebaseInstallations):
// the auth token is a random UUID made on first use and kept until a forced refresh.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private String token;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        // Never expires, unlike Firebase's installation auth tokens.
        if (token == null || forceRefresh) token = UUID.randomUUID().toString();
        return Task.forResult(new InstallationTokenResult(token));
    }
}
