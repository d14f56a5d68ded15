/*
 * Handles the Facebook login button by starting FacebookLoginTask on a new thread, which keeps the
 * network request off the UI thread.
 */
package torrotor.forum;

import android.app.Activity;
import android.view.View;

class FacebookClickListener implements View.OnClickListener {
    /**
     * Read by FacebookLoginTask and ShowFacebookUrl to post UI work and open the web page.
     */
    final Activity activity;

    FacebookClickListener(final LoginFragment loginFragment, final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        new Thread(new FacebookLoginTask(this)).start();
    }
}
