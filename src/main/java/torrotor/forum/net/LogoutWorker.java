/*
 * Runs the server logout off the UI thread. It POSTs to the logout URL, keeps any formhash in the
 * reply, then clears userInfo and every cookie store through UserSession.clearSession. A network
 * or JSON failure shows the network error instead and leaves userInfo and the cookies as they
 * were. In each outcome the finally block posts the callback, when one is given, and then the
 * dialog dismissal to the UI thread of the task's context.
 */
package torrotor.forum.net;

import android.app.Activity;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.ForumUrls;

class LogoutWorker implements Runnable {

    final LogoutTask task;

    LogoutWorker(LogoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.logoutUrl, null);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject o = HttpHelper.readJson(conn).getJSONObject("Variables");
                if (o.has("formhash")) {
                    UserSession.setFormhash(o.getString("formhash"));
                }
                UserSession.getUserInfo().clear();
                UserSession.clearSession();
            } else {
                // A non-200 reply goes down the same path as a failed connection.
                throw new IOException();
            }
        } catch (IOException e) {
            HttpHelper.showNetworkError((Activity)task.context);
        } catch (JSONException e) {
            HttpHelper.showNetworkError((Activity)task.context);
        } finally {
            if (task.callback != null) {
                Activity refActivity = (Activity)task.context;
                if (refActivity != null) {
                    refActivity.runOnUiThread(new SignOutCallbackRunner(this));
                } else {
                    task.callback.run();
                }
            }
            ((Activity) task.context).runOnUiThread(new DismissDialogRunner(this));
        }
    }
}
