// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfigValue:
// one value as FirebaseRemoteConfig.getAll hands it out.
package com.google.firebase.remoteconfig;

/**
 * Lacks Firebase's asLong, asBoolean and getSource.
 */
public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
