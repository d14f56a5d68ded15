/*
 * Handles the OK button of the validation dialog by starting SubmitValidationCodeTask on a new
 * thread.
 */
package torrotor.forum;

import android.content.DialogInterface;
import android.view.View;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final ShowValidationDialog showValidationDialog;
    /**
     * Kept so that SubmitValidationCodeTask can read the code typed into the dialog's validation
     * field.
     */
    final View dialogView;

    PositiveClickListener(final ShowValidationDialog showValidationDialog, final View dialogView) {
        this.showValidationDialog = showValidationDialog;
        this.dialogView = dialogView;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new Thread(new SubmitValidationCodeTask(this, dialog)).start();
    }
}
