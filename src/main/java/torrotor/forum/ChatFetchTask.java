/*
 * Background job that asks the chat server for messages after the fragment's lastPid and hands any
 * non-empty list to a ChatUiUpdate on the UI thread. ChatFragment.loadMessages starts it on its
 * own thread after setting the fragment's loading flag. That flag is shared state. This task
 * clears it when nothing is posted: on a server error, an empty list, or a network or JSON
 * failure. A posted ChatUiUpdate clears it after storing the new lastPid, so loadMessages skips
 * new fetches until the page is applied.
 */
package torrotor.forum;

import android.content.ContentValues;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.net.HttpHelper;

class ChatFetchTask implements Runnable
{
    final ChatFragment fragment;
    final MainActivity activity;
    final ListView listView;

    ChatFetchTask(ChatFragment fragment, MainActivity activity, ListView listView) {
        this.fragment = fragment;
        this.activity = activity;
        this.listView = listView;
    }

    public void run() {
        boolean updatePosted = false;
        try {
            final ContentValues params = new ContentValues();
            // Zero means nothing has been loaded yet, so the first request sends no lastpid at
            // all.
            if (fragment.lastPid > 0)
                params.put("lastpid", String.valueOf(fragment.lastPid));

            final HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.chatListUrl, params);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject json = HttpHelper.readJson(conn);
                if (json.getBoolean("error")) {
                    final String errMsg = json.getString("error_msg");
                    // Toasts must be shown from the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Captured on this worker thread; ChatUiUpdate still rechecks the adapter on
                    // the UI thread, because the fragment may clear or create it in between.
                    final Boolean hadAdapter = fragment.adapter != null;
                    JSONArray chatList = json.getJSONArray("chatlist");
                    if (chatList.length() != 0) {
                        activity.runOnUiThread(new ChatUiUpdate(this, hadAdapter, chatList));
                        updatePosted = true;
                    } else { // 否則代表已經讀完
                        fragment.loading = false;
                    }
                }
            } else {
                // A non-200 status takes the same network-error path as an I/O failure.
                throw new IOException();
            }
        } catch (IOException | JSONException e) {
            HttpHelper.showNetworkError(activity);
        } finally {
            // a posted update clears it once it has stored the new last pid
            if (!updatePosted) fragment.loading = false;
        }
    }
}
