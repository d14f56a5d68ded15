/*
 * Asks the server, on a worker thread, to send the validation email again to the address chosen in
 * the dialog's spinner. It posts the auth code from the shared matcher, the stored formhash, the
 * attempt uid and the chosen address to the security-validate URL. A new formhash in the reply
 * replaces the stored one, and any Message object is shown by ShowServerMessage on the UI thread.
 * A non-200 status or a JSON error shows the network error.
 */
package torrotor.forum;

import android.content.ContentValues;
import android.content.DialogInterface;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;

class ResendValidationTask implements Runnable {
    final SendEmailClickListener sendEmailClickListener;
    final DialogInterface dialog;

    ResendValidationTask(final SendEmailClickListener sendEmailClickListener, final DialogInterface dialog) {
        this.sendEmailClickListener = sendEmailClickListener;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            ContentValues params = new ContentValues();
            // group(1) is valid because LoginTask only builds the dialog after find() succeeded.
            params.put("auth", sendEmailClickListener.showValidationDialog.matcher.group(1));
            params.put("formhash", UserSession.getFormhash());
            params.put("loginsubmit", "1");
            params.put("attemptuid", sendEmailClickListener.showValidationDialog.attemptUid);
            // The spinner position indexes the same adapter that fills the spinner, so it maps to
            // the address the user chose.
            params.put("attemptemail", sendEmailClickListener.showValidationDialog.adapter.getItem(sendEmailClickListener.emailSpinner.getSelectedItemPosition()));
            HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.securityValidateUrl, params);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException();
            }

            JSONObject json = HttpHelper.readJson(connection);
            JSONObject variables = json.getJSONObject("Variables");
            // The formhash is stored before the message is shown, so a later OK or resend sends
            // the new one.
            if (variables.has("formhash")) {
                UserSession.setFormhash(variables.getString("formhash"));
            }
            if (json.has("Message")) {
                JSONObject message = json.getJSONObject("Message");
                sendEmailClickListener.showValidationDialog.loginTask.activity.runOnUiThread(
                        new ShowServerMessage(this, message));
            }
        } catch (IOException | JSONException e) {
            HttpHelper.showNetworkError(sendEmailClickListener.showValidationDialog.loginTask.activity);
        }
    }
}
