// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn. The
// sign-in Intents handed out are recorded in signInIntents. A test supplies the user's answer as
// the activity result of that Intent: extras EXTRA_ID_TOKEN (and EXTRA_ID, EXTRA_EMAIL) for a
// signed-in account, EXTRA_STATUS_CODE for a failure; an Intent with neither means the user
// cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_STATUS_CODE = "status_code";
    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    /** Every sign-in Intent handed out, oldest first. */
    public static final List<Intent> signInIntents = new CopyOnWriteArrayList<>();

    private static volatile GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // The context is ignored and the account lives only in this process's memory, unlike Play
        // services, which keeps it in storage across restarts.
        return lastSignedInAccount;
    }

    static void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int status = data == null ? 0 : data.getIntExtra(EXTRA_STATUS_CODE, 0);
        if (status != 0) return Task.forException(new ApiException(status));
        if (data == null || !(data.hasExtra(EXTRA_ID_TOKEN) || data.hasExtra(EXTRA_ID) || data.hasExtra(EXTRA_EMAIL))) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN));
        lastSignedInAccount = account;
        return Task.forResult(account);
    }
}
