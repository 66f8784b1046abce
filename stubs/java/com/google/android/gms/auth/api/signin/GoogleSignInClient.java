// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient:
// silent sign-in answers with the account last signed in on this device (see GoogleSignIn), the
// interactive sign-in is an Intent the app starts for a result, and sign-out forgets the account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** Status code of a silent sign-in with no account signed in before. */
    public static final int SIGN_IN_REQUIRED = 4;

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) return Task.forException(new ApiException(SIGN_IN_REQUIRED));
        // The cached account comes back as it was, old id token included, while Play services may
        // refresh the token over the network.
        return Task.forResult(account);
    }

    /** Started by the app with startActivityForResult; the result Intent goes to GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.getPackageName());
        intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        intent.putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.isEmailRequested());
        GoogleSignIn.signInIntents.add(intent);
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return Task.forResult(null);
    }
}
