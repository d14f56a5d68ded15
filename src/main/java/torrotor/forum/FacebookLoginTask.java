/*
 * Asks the forum's connect URL whether a Facebook login page exists, on a worker thread, and then
 * acts on the UI thread. With no fb_url, it logs in through the session manager and restores
 * MainActivity's fragments. Otherwise it opens fb_url in a web activity through ShowFacebookUrl. A
 * non-200 response or unreadable JSON shows the network error instead.
 */
package torrotor.forum;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.net.HttpHelper;

class FacebookLoginTask implements Runnable {
    final FacebookClickListener facebookClickListener;

    FacebookLoginTask(final FacebookClickListener facebookClickListener) {
        this.facebookClickListener = facebookClickListener;
    }

    @Override
    public void run() {
        try {
            String connectUrl = ForumUrls.webtechConnectUrl;
            HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, connectUrl, null);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Turning a non-200 status into an IOException sends it down the same
                // network-error path as read and parse failures.
                throw new IOException();
            }
            JSONObject json = HttpHelper.readJson(connection);

            JSONObject variables = json.getJSONObject("Variables");
            String fbUrl = variables.getString("fb_url");

            // The reply can carry the literal text null, which is compared without case, so both
            // "null" and "NULL" take the session-manager route.
            if (fbUrl == null || fbUrl.equalsIgnoreCase("null")) {
                facebookClickListener.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getSessionManager().loginAndRun(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.getActivityRef().get().restoreFragments();
                            }
                        });
                    }
                });
            } else {
                facebookClickListener.activity.runOnUiThread(new ShowFacebookUrl(this, fbUrl));
            }
        } catch (IOException | JSONException e) {
            HttpHelper.showNetworkError(facebookClickListener.activity);
        }
    }
}
