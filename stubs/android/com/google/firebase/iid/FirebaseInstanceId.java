// Stand-in for the instance id of a push messaging library, which is not served: the push token is
// made and kept locally (a random one on first request); deleteInstanceId() makes the next token a
// new one.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }

    /** Declares IOException as its callers expect; the local token cannot fail to be dropped. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
