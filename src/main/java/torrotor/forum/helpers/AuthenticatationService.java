package torrotor.forum.helpers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import torrotor.forum.media.DenyingAuthenticator;

public class AuthenticatationService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind builds a fresh DenyingAuthenticator and hands its binder to the caller.
    return new DenyingAuthenticator(this).getIBinder();
  }
}
