/*
 * Runs on the UI thread once an emailed validation code is accepted: it dismisses the validation
 * dialog and restores MainActivity's fragments through the static activity reference.
 */
package torrotor.forum;

class OnValidationSucceeded implements Runnable {
    final SubmitValidationCodeTask submitValidationCodeTask;

    OnValidationSucceeded(final SubmitValidationCodeTask submitValidationCodeTask) {
        this.submitValidationCodeTask = submitValidationCodeTask;
    }

    @Override
    public void run() {
        submitValidationCodeTask.dialog.dismiss();
        MainActivity mainActivity = MainActivity.getActivityRef().get();
        mainActivity.restoreFragments();
    }
}
