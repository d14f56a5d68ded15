/*
 * Runs on the UI thread to append one page of chat rows from a JSON array to the fragment's
 * adapter. Each object becomes a LinkedHashMap of its keys in order, and the last object's pid
 * becomes the fragment's lastPid. The list gets the adapter on first use and is then shown in
 * place of the loading bar. The finally block clears the loading flag whether or not parsing
 * succeeded, so the next ChatFetchTask can start.
 */
package torrotor.forum;

import android.view.View;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.torrotor.torrotor.R;
import torrotor.forum.adapters.ChatAdapter;
import torrotor.forum.net.HttpHelper;

class ChatUiUpdate implements Runnable
{
    final ChatFetchTask fetchTask;
    final Boolean hadAdapter;
    final JSONArray jsonArray;

    ChatUiUpdate(ChatFetchTask chatFetchTask, Boolean hadAdapter, JSONArray chatList) {
        this.fetchTask = chatFetchTask;
        this.hadAdapter = hadAdapter;
        this.jsonArray = chatList;
    }

    public void run() {
        try {
            boolean isOldAdapter = hadAdapter;
            if (fetchTask.fragment.adapter == null) {
                // A missing adapter is created here, on the UI thread, and the list then counts as
                // new for positioning below.
                fetchTask.fragment.adapter = new ChatAdapter(fetchTask.activity, R.layout.listview_chat);
                isOldAdapter = false;
            } else {
                // Suppresses a refresh per add; the single notifyDataSetChanged after the loop
                // redraws once.
                fetchTask.fragment.adapter.setNotifyOnChange(false);
            }

            for (int p = 0; p < jsonArray.length(); p++) {
                final JSONObject post = jsonArray.getJSONObject(p);
                final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                Iterator<?> it = post.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    map.put(key, post.get(key));
                }
                // Remember the last pid so the next fetch continues after it
                if (p == jsonArray.length() - 1) {
                    fetchTask.fragment.lastPid = Integer.valueOf(post.getString("pid"));
                }
                fetchTask.fragment.adapter.add(map);
            }
            fetchTask.fragment.adapter.notifyDataSetChanged();
            // Attached only once; later pages reuse the same adapter and just notify it.
            if (fetchTask.listView.getAdapter() == null) {
                fetchTask.listView.setAdapter(fetchTask.fragment.adapter);
            }

            // When the adapter already existed the list goes to its top. A new adapter jumps to
            // the row index saved by the scroll listener.
            if (isOldAdapter) {
                fetchTask.listView.scrollTo(0, 0);
            } else {
                fetchTask.listView.setSelection(ChatFragment.lastVisibleIndex);
            }
            fetchTask.fragment.loadingBar.setVisibility(View.GONE);
            fetchTask.listView.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            HttpHelper.showNetworkError(fetchTask.activity);
        } finally {
            // the next fetch may start now that it continues after the new last pid
            fetchTask.fragment.loading = false;
        }
    }
}
