/*
 * Posted to the UI thread by SubmitValidationCodeTask whenever a validation attempt does not
 * succeed, it dismisses that task's validation dialog.
 */
package torrotor.forum;

class DismissDialog implements Runnable {
    final SubmitValidationCodeTask submitValidationCodeTask;

    DismissDialog(final SubmitValidationCodeTask submitValidationCodeTask) {
        this.submitValidationCodeTask = submitValidationCodeTask;
    }

    @Override
    public void run() {
        submitValidationCodeTask.dialog.dismiss();
    }
}
