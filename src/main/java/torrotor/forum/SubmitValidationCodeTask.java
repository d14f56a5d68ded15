/*
 * Sends the typed email validation code, with the auth code and the stored formhash, to the login
 * URL on a worker thread. On a succeed message value it saves the user info, fetches the profile,
 * registers push and posts OnValidationSucceeded, then returns early. Every other path ends by
 * posting DismissDialog: a rejected code after ShowValidationError, a missing Message or a network
 * failure after the network error, and an auth: exception after opening the web login page.
 */
package torrotor.forum;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;

import tw.torrotor.torrotor.R;

class SubmitValidationCodeTask implements Runnable {
    final PositiveClickListener positiveClickListener;
    final DialogInterface dialog;

    SubmitValidationCodeTask(final PositiveClickListener positiveClickListener, final DialogInterface dialog) {
        this.positiveClickListener = positiveClickListener;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            ContentValues params = new ContentValues();
            // The auth code from group(1) is URL-encoded as UTF-8 before it goes into the form
            // values.
            params.put("auth", URLEncoder.encode(positiveClickListener.showValidationDialog.matcher.group(1), "utf-8"));
            params.put("formhash", UserSession.getFormhash());
            params.put("lastvalidationcode",
                    ((EditText)positiveClickListener.dialogView.findViewById(R.id.email_validation_code)).getText().toString());
            params.put("loginsubmit", "1");
            HttpURLConnection connection =
                    HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.loginUrl, params);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException();
            }

            JSONObject json = HttpHelper.readJson(connection);
            if (json.has("Message")) {
                JSONObject message = json.getJSONObject("Message");
                // The value is trimmed and lowercased as in LoginTask, so either succeed value
                // matches without regard to case.
                final String state = message.getString("messageval").trim().toLowerCase();
                if (state.equals("login_succeed") || state.equals("location_login_succeed_mobile")) {
                    UserSession.saveUserInfo(json);
                    MainActivity.getSessionManager().fetchUserInfo();
                    UserSession.registerPush(positiveClickListener.showValidationDialog.loginTask.activity);
                    positiveClickListener.showValidationDialog.loginTask.activity.runOnUiThread(new OnValidationSucceeded(this));
                    // Returning skips the DismissDialog post below, since OnValidationSucceeded
                    // dismisses the dialog itself.
                    return;
                } else {
                    positiveClickListener.showValidationDialog.loginTask.activity.runOnUiThread(new ShowValidationError(this, message));
                }
            } else {
                HttpHelper.showNetworkError(positiveClickListener.showValidationDialog.loginTask.activity);
            }
        } catch (IOException | JSONException e) {
            HttpHelper.showNetworkError(positiveClickListener.showValidationDialog.loginTask.activity);
        } catch (Exception e) {
            // This handles any other exception, such as one from fetchUserInfo; "auth:xyz" opens
            // the web login page with auth=xyz. String.replace also removes any later occurrence
            // of auth: inside the code.
            if (e.getMessage() != null && e.getMessage().startsWith("auth:")) {
                positiveClickListener.showValidationDialog.loginTask.activity.runOnUiThread(new ShowPleaseWait(this));
                String code = e.getMessage().replace("auth:", "");
                ForumUtils.openInWebActivity(positiveClickListener.showValidationDialog.loginTask.activity,
                        ForumUrls.scheme + "://" + ForumUrls.host + "/member" +
                                ".php?mod=logging&action=login&auth=" + code);
            } else {
                HttpHelper.showNetworkError(positiveClickListener.showValidationDialog.loginTask.activity);
            }
        }
        // Reached on every path except success, including after ShowValidationError has already
        // dismissed the dialog.
        positiveClickListener.showValidationDialog.loginTask.activity.runOnUiThread(new DismissDialog(this));
    }
}
