/*
 * Holds what a sign-out needs once push unregistering has ended: the context whose UI thread shows
 * the dialog, the optional callback, the main activity and the progress dialog. run starts a
 * LogoutWorker on a new thread.
 */
package torrotor.forum.net;

import android.app.ProgressDialog;
import android.content.Context;

import torrotor.forum.MainActivity;

final class LogoutTask implements Runnable {

    final Context context;
    final Runnable callback;
    final MainActivity activity;
    final ProgressDialog dialog;

    LogoutTask(Context context, Runnable callback, MainActivity activity, ProgressDialog dialog) {
        this.context = context;
        this.callback = callback;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        new Thread(new LogoutWorker(this)).start();
    }
}
