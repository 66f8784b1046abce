// Stand-in for AppLovin's com.applovin.sdk.AppLovinSdkConfiguration: what an initialization found
// out; the country code is the device locale's country.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
