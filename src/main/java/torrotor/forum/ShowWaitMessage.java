/*
 * Toasts a short wait notice on the login activity while LoginTask opens the web login page for an
 * auth code.
 */
package torrotor.forum;

import android.widget.Toast;

class ShowWaitMessage implements Runnable {
    final LoginTask loginTask;

    ShowWaitMessage(final LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void run() {
        Toast.makeText(loginTask.activity, "Please wait ...", Toast.LENGTH_SHORT).show();
    }
}
