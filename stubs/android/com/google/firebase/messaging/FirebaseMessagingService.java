// Stand-in for the service base class of a push messaging library, which is not served: a plain
// Service; nothing delivers pushes to it by itself, so onMessageReceived/onNewToken run only when
// called (e.g. by a test).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
