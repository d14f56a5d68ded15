// Stand-in for the signed-in account of a sign-in service's library, which is not served: see
// GoogleSignIn. Only tests make one.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
