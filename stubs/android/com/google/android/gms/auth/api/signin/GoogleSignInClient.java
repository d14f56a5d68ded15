// Stand-in for the client of a sign-in service's library, which is not served: see GoogleSignIn.
// The sign-in intent starts nothing that signs in; signOut() signs out the account a test set.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent();
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedInAccountForTest(null);
        return Tasks.forResult(null);
    }
}
