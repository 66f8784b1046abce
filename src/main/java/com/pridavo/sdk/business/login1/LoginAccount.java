package com.pridavo.sdk.business.login1;

import java.util.List;

/**
 * Account data. Only the callback can be changed through this interface.
 */
public interface LoginAccount {
    String getName();

    List<String> getScopes();

    String getToken();

    String getRefreshToken();

    RegInfo getProfile();

    RegionInfo getCallback();

    void setCallback(RegionInfo callback);
}
