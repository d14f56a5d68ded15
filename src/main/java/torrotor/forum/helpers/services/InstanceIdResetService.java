/*
 * Resets the Firebase instance ID on a worker thread: the instance ID is deleted, the "token"
 * preference is overwritten with an empty string, and a new token is then requested from Firebase.
 */
package torrotor.forum.helpers.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class InstanceIdResetService extends IntentService {

    public final static String TAG = InstanceIdResetService.class.getSimpleName();

    public InstanceIdResetService() {
        // The name labels the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Old token
            getToken();
            // Reset Instance ID and clear all related data including the cached token
            FirebaseInstanceId.getInstance().deleteInstanceId();
            // Clear old token
            saveToken("");
            // New token
            getToken();

            // Requests a new token after the delete; an IOException from deleteInstanceId skips
            // both the preference clear and this step.
            FirebaseInstanceId.getInstance().getToken();

        } catch (IOException ignored) {
        }
    }

    private String getToken() {
        // Reads the key that MyFirebaseMessagingService.onNewToken writes, with an empty string
        // when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("token", "");
    }

    private void saveToken(String token) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("token", token);
        edit.apply();
    }
}
