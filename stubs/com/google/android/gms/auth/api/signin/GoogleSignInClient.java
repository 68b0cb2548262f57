// Stand-in for Google Sign-In's GoogleSignInClient: silent sign-in succeeds with one stand-in
// account (its id token and auth code carry the requested server client id); signOut clears it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // Always succeeds in this stub; the real silent sign-in fails with ApiException when no
        // earlier sign-in can be reused.
        GoogleSignIn.signedInAccount = new GoogleSignInAccount("100000000000000000001", "Stand-in Player",
                "id-token-" + options.serverClientId, "auth-code-" + options.serverClientId);
        return new Task<>(GoogleSignIn.signedInAccount, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedInAccount = null;
        return new Task<>(null, null);
    }
}
