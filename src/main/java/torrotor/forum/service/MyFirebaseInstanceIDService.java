/*
 * Runs when the Firebase instance ID token is refreshed: it saves the new token under "token" in
 * the default shared preferences, then uploads it through TokenUploader only when
 * TokenUploader.shouldUpload() returns true.
 */
package torrotor.forum.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import torrotor.forum.helpers.TokenUploader;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
  @Override
  public void onTokenRefresh() {

    // Get updated InstanceID token.
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putString("token", refreshedToken).apply();

    if (TokenUploader.shouldUpload()) {
      TokenUploader.upload(this);
    }
  }
}
