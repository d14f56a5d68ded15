/*
 * Runs on the UI thread after a password login: it closes the progress dialog, registers push
 * through UserSession for the login activity, then restores MainActivity's fragments.
 */
package torrotor.forum;

import torrotor.forum.net.UserSession;

class OnLoginSuccess implements Runnable {
    final LoginTask loginTask;

    OnLoginSuccess(final LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void run() {
        loginTask.loginFragment.hideProgress();
        UserSession.registerPush(loginTask.activity);
        MainActivity activity = MainActivity.getActivityRef().get();
        activity.restoreFragments();
    }
}
