package torrotor.forum;

import android.content.Context;
import android.widget.Toast;

/**
 * Hides progress, then toasts the server's messagestr for a rejected login, using getActivity()'s
 * application context.
 */
class ShowLoginError implements Runnable {
    final LoginTask loginTask;
    final String message;

    ShowLoginError(final LoginTask loginTask, final String message) {
        this.loginTask = loginTask;
        this.message = message;
    }

    @Override
    public void run() {
        loginTask.loginFragment.hideProgress();
        Context context = loginTask.loginFragment.getActivity().getApplicationContext();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
