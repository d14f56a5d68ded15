/*
 * Refuses every account request made through the Android account framework. Each operation that
 * returns a Bundle returns one holding an Intent for AccessDeniedActivity under
 * AccountManager.KEY_INTENT, which the account manager hands back to the caller to show that
 * screen instead of a result. As a result, no account is added, confirmed, edited or updated, and
 * no feature check or auth token succeeds. getAuthTokenLabel has nothing to label and returns
 * null.
 */
package torrotor.forum.media;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import torrotor.forum.AccessDeniedActivity;

public class DenyingAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Kept only so createDeniedBundle can build its Intent against this context.
     */
    protected Context context;

    public DenyingAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds a new Bundle on each call. The Intent carries no extras, so the denial screen gets no
     * detail about which request it is answering.
     */
    private Bundle createDeniedBundle() {
        Bundle b = new Bundle();
        Intent i = new Intent(context, AccessDeniedActivity.class);
        b.putParcelable(AccountManager.KEY_INTENT, i);
        return b;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType, String[] requiredFeatures,
                             Bundle options) {
        return createDeniedBundle();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {
        return createDeniedBundle();
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        return createDeniedBundle();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) {
        return createDeniedBundle();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        return createDeniedBundle();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options) {
        return createDeniedBundle();
    }
}
