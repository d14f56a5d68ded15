/*
 * Builds and shows, on the UI thread, the dialog for a login that needs email validation, after
 * closing the login progress dialog. Its spinner lists the addresses that LoginTask collected.
 * Send-email starts ResendValidationTask, OK starts SubmitValidationCodeTask, and cancel closes
 * the dialog. The matcher and attemptUid fields are read by those tasks, so this object carries
 * the validation state between them.
 */
package torrotor.forum;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.regex.Matcher;

import tw.torrotor.torrotor.R;

class ShowValidationDialog implements Runnable {
    final LoginTask loginTask;
    final ArrayAdapter<String> adapter;
    /**
     * Already advanced by a successful find(), so group(1) holds the auth code.
     */
    final Matcher matcher;
    final String attemptUid;

    ShowValidationDialog(final LoginTask loginTask, final ArrayAdapter<String> adapter, final Matcher matcher, final String attemptUid) {
        this.loginTask = loginTask;
        this.adapter = adapter;
        this.matcher = matcher;
        this.attemptUid = attemptUid;
    }

    @Override
    public void run() {
        loginTask.loginFragment.hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(loginTask.activity);
        LayoutInflater inflater = loginTask.activity.getLayoutInflater();
        builder.setCancelable(true);
        builder.setTitle(R.string.email_require_validation);
        // Inflated with a null parent because the dialog provides its own container through
        // setView.
        final View dialogView = inflater.inflate(R.layout.dialog_login_validation, null);
        final Spinner emailSpinner = dialogView.findViewById(R.id.emailList);
        emailSpinner.setAdapter(adapter);
        builder.setView(dialogView);
        builder.setNeutralButton(R.string.send_email, new SendEmailClickListener(this, emailSpinner));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new PositiveClickListener(this, dialogView));
        builder.create().show();
    }
}
