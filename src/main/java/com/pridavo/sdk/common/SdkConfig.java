/*
 * Holds fixed SDK settings: build flags, version and name, distribution channel, website and
 * policy URLs, app ids, and encoded key, salt, signature and payload strings. Each setting is
 * exposed through an instance getter on the INSTANCE singleton. Every field is static final, so
 * each getter returns the same value on every call.
 */
package com.pridavo.sdk.common;

public final class SdkConfig {

    /**
     * Both flags are false here, so isOffline and isDebug always report false.
     */
    public static final boolean IS_OFFLINE = false;
    /**
     * Encoded values are stored as written, and the getters here return them without decoding.
     */
    public static final String ENCODED_KEY_A = "4AfEeaSH46k=";
    public static final boolean IS_DEBUG = false;
    /** Custom host to access, if set. */
    public static final String CUSTOM_DOMAIN = null;
    /**
     * The getters read static fields, so this single instance is enough to reach every value.
     */
    public static final SdkConfig INSTANCE = new SdkConfig();

    /**
     * getVersion returns this string as written, including the part after the hyphen.
     */
    public static final String VERSION = "1.5.4.0-454cbb6d";
    public static final String SDK_NAME = "SampleSDK";
    public static final String ENCODED_KEY = "jRBaw6pHubbGlvcWCOMClq7hAoV4kvia";

    /**
     * The distribution channel that getChannel returns.
     */
    public static final String CHANNEL = "apkself";

    public static final String SCHEME_VERSION = "2";
    public static final String ENCODED_SALT = "8QjeTr+M463nZ1QFdSJ5";

    public static final String WEBSITE = "www.vendor.example";
    public static final String PRIVACY_URL = "https://www.vendor.example/privacy.html";
    public static final String USER_AGREEMENT_URL = "https://www.vendor.example/user.html";

    /**
     * Several comma-separated app ids are held in one string, and getAppIds returns it unsplit.
     */
    public static final String APP_IDS = "YOUR_APP_ID_1,YOUR_APP_ID_2";
    public static final String ENCODED_SIGNATURE = "+BLJVqPEvOPoalpCeCt4rqOKTAQGtolYfoJa6ox1uf+hp2ZGV7i8muDPeLiJozV6nXfQ+GZC5ldtyfSdvlJQxw==";
    public static final String ENCODED_PAYLOAD = "60SfHKvc4+6zLFREZCg5o+TDTFVAqcoOcpdQqY98sPCvpngbA+fqyLqTI7bJpCh423ye9DpUrAN+kOya8QIJ1VUtqcQ1jfwf7NFUFJ8meIWotJSbA67NjpL/Z3Un4IbZGpCLBSby/ZAna79R6rXNOJA1vzVvb9B7tolp";

    public final String getWebsite() {
        return WEBSITE;
    }

    public final String getEncodedSalt() {
        return ENCODED_SALT;
    }

    public final String getSchemeVersion() {
        return SCHEME_VERSION;
    }

    public final String getEncodedPayload() {
        return ENCODED_PAYLOAD;
    }

    public final String getEncodedKey() {
        return ENCODED_KEY;
    }

    public final boolean isOffline() {
        return IS_OFFLINE;
    }

    public final String getChannel() {
        return CHANNEL;
    }

    public final String getPrivacyUrl() {
        return PRIVACY_URL;
    }

    public final String getEncodedSignature() {
        return ENCODED_SIGNATURE;
    }

    public final boolean isDebug() {
        return IS_DEBUG;
    }

    /**
     * CUSTOM_DOMAIN is null, so this getter returns null and callers must handle that case.
     */
    public final String getCustomDomain() {
        return CUSTOM_DOMAIN;
    }

    public final String getSdkName() {
        return SDK_NAME;
    }

    public final String getVersion() {
        return VERSION;
    }

    public final String getAppIds() {
        return APP_IDS;
    }

    public final String getUserAgreementUrl() {
        return USER_AGREEMENT_URL;
    }
}
