/*
 * Runs on the UI thread for FacebookLoginTask and opens the fb_url from the connect reply in a web
 * activity, using the Facebook listener's activity.
 */
package torrotor.forum;

import torrotor.forum.media.ForumUtils;

class ShowFacebookUrl implements Runnable {
    final FacebookLoginTask facebookLoginTask;
    final String fbUrl;

    ShowFacebookUrl(final FacebookLoginTask facebookLoginTask, final String fbUrl) {
        this.facebookLoginTask = facebookLoginTask;
        this.fbUrl = fbUrl;
    }

    @Override
    public void run() {
        ForumUtils.openInWebActivity(facebookLoginTask.facebookClickListener.activity, fbUrl);
    }
}
