/*
 * Exposes an account authenticator to the system by returning the binder of a DenyingAuthenticator
 * built afresh on each bind.
 */
package torrotor.forum.helpers.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import torrotor.forum.media.DenyingAuthenticator;

/**
 * 向系统提供本app的帐号认证器
 */
public class AuthenticationService extends Service {
    public AuthenticationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        DenyingAuthenticator authenticator = new DenyingAuthenticator(this);
        return authenticator.getIBinder();
    }
}
