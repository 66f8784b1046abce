// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. A login starts the Intent
// ACTION_LOGIN for a result (request code LOGIN_REQUEST_CODE); the Intents are recorded in
// loginIntents. A test supplies the user's answer as that activity result, which the app hands to
// CallbackManager.onActivityResult: RESULT_OK with extras EXTRA_ACCESS_TOKEN (and EXTRA_USER_ID,
// EXTRA_EXPIRES_IN seconds; none means no expiry) is a success, RESULT_OK with EXTRA_ERROR (or no
// token) an error, RESULT_CANCELED a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();

    /** Every login Intent started, oldest first. */
    public static final List<Intent> loginIntents = new CopyOnWriteArrayList<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (error != null || token == null) {
                callback.onError(new FacebookException(error != null ? error : "login result has no access token"));
                return;
            }
            long expiresIn = data.getLongExtra(EXTRA_EXPIRES_IN, -1);
            Date expires = new Date(expiresIn < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + expiresIn * 1000);
            ArrayList<String> permissions = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                    permissions == null ? null : new HashSet<>(permissions), expires);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(activity.getPackageName());
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        loginIntents.add(intent);
        // The Intent is aimed at the app's own package, while the SDK opens its own login activity
        // or a browser tab.
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Only the current access token is cleared here; the SDK's logOut also clears the current
        // Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
