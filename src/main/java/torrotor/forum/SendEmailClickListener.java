/*
 * Handles the dialog's send-email button by starting ResendValidationTask on a new thread;
 * emailSpinner is kept so the task can read which address was selected.
 */
package torrotor.forum;

import android.content.DialogInterface;
import android.widget.Spinner;

class SendEmailClickListener implements DialogInterface.OnClickListener {
    final ShowValidationDialog showValidationDialog;
    final Spinner emailSpinner;

    SendEmailClickListener(final ShowValidationDialog showValidationDialog, final Spinner emailSpinner) {
        this.showValidationDialog = showValidationDialog;
        this.emailSpinner = emailSpinner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new Thread(new ResendValidationTask(this, dialog)).start();
    }
}
