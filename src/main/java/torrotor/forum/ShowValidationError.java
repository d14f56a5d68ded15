/*
 * Runs on the UI thread when the server rejects a validation code: it dismisses the validation
 * dialog and toasts the server's messagestr on the login activity.
 */
package torrotor.forum;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class ShowValidationError implements Runnable {
    final SubmitValidationCodeTask submitValidationCodeTask;
    final JSONObject message;

    ShowValidationError(final SubmitValidationCodeTask submitValidationCodeTask, final JSONObject message) {
        this.submitValidationCodeTask = submitValidationCodeTask;
        this.message = message;
    }

    @Override
    public void run() {
        submitValidationCodeTask.dialog.dismiss();
        try {
            // If messagestr is missing, only the dismissal happens.
            Toast.makeText(submitValidationCodeTask.positiveClickListener.showValidationDialog.loginTask.activity, message.getString("messagestr"),
                    Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
        }
    }
}
