/*
 * Posted by SubmitValidationCodeTask when an exception carrying an auth: code interrupts
 * validation; it shows a short wait toast on the login activity before the web page opens.
 */
package torrotor.forum;

import android.widget.Toast;

class ShowPleaseWait implements Runnable {
    final SubmitValidationCodeTask submitValidationCodeTask;

    ShowPleaseWait(final SubmitValidationCodeTask submitValidationCodeTask) {
        this.submitValidationCodeTask = submitValidationCodeTask;
    }

    @Override
    public void run() {
        Toast.makeText(submitValidationCodeTask.positiveClickListener.showValidationDialog.loginTask.activity, "Please wait ...", Toast.LENGTH_SHORT).show();
    }
}
