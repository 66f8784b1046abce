// Stand-in for Firebase Installations' com.google.firebase.installations.InstallationTokenResult.
package com.google.firebase.installations;

/**
 * Lacks Firebase's token expiry timestamps.
 */
public class InstallationTokenResult {
    private final String token;

    public InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
