/*
 * Runs on the UI thread after a resend request: it shows the validation dialog again and toasts
 * the server's messagestr.
 */
package torrotor.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class ShowServerMessage implements Runnable {
    final ResendValidationTask resendValidationTask;
    final JSONObject message;

    ShowServerMessage(final ResendValidationTask resendValidationTask, final JSONObject message) {
        this.resendValidationTask = resendValidationTask;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            ((AlertDialog) resendValidationTask.dialog).show();
            Context context = resendValidationTask.sendEmailClickListener.showValidationDialog.loginTask.loginFragment
                    .getActivity()
                    .getApplicationContext();
            // If messagestr is missing, the JSONException is swallowed, and the dialog has already
            // been shown again by then.
            Toast.makeText(context, message.getString("messagestr"), Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
        }
    }
}
