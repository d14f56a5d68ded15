package torrotor.forum.helpers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatationService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind builds a fresh AccountAuthenticator and hands its binder to the caller.
    return new AccountAuthenticator(this).getIBinder();
  }
}
