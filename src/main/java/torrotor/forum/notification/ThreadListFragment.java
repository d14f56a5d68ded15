/*
 * Shows the hot-threads list and opens a tapped thread in ViewthreadActivity. The adapter is made
 * once in onCreate and kept across views, while onCreateView attaches it to each new ListView and
 * calls loadThreads. loadThreads turns off change notifications, then posts to the hot-thread URL
 * on a background thread and parses every row into a list. It hands that batch to the UI thread,
 * which replaces the adapter's contents, refreshes once and hides the progress bar. A response
 * with "Message" becomes a toast instead, and network or JSON failures go to
 * HttpHelper.showNetworkError.
 */
package torrotor.forum.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import torrotor.forum.ForumUrls;
import torrotor.forum.MainActivity;
import torrotor.forum.ViewthreadActivity;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.HttpHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.torrotor.torrotor.R;

public class ThreadListFragment extends Fragment {

    /**
     * Reassigned by each onCreateView; the UI-thread runnable reads this field when it runs, so it
     * shows the newest list.
     */
    ListView listView;
    ArrayAdapter<LinkedHashMap<String,Object>> adapter;
    public ThreadListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate with getActivity() as context, so it outlives any single view. Rows
        // decode the subject from HTML and format "dbdateline" through ForumUtils.formatDate, not
        // the raw dateline.
        adapter = new ArrayAdapter<LinkedHashMap<String,Object>>(getActivity(), R.layout.listview_thread_item){
            @Override
            public View getView(int position, View convertView, final ViewGroup parent) {
                // Rows are built only while getActivity() is non-null, since the inflater is taken from it.
                if(getActivity()==null)return null;
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.listview_thread_item, null);
                // The String casts need subject, author, replies and dbdateline to be JSON strings
                // in the row map.
                final LinkedHashMap<String,Object> data = getItem(position);
                ((TextView) rowView.findViewById(R.id.subject)).setText(Html.fromHtml((String)data.get("subject")).toString());
                ((TextView) rowView.findViewById(R.id.author)).setText((String)data.get("author"));
                ((TextView) rowView.findViewById(R.id.replies)).setText((String)data.get("replies"));
                ((TextView) rowView.findViewById(R.id._dateline)).setText(ForumUtils.formatDate((String)data.get("dbdateline")));
                return rowView;
            }
        };
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_noti_subfragment, container, false);
        listView = rootView.findViewById(R.id.contentList);
        // Attaching the kept adapter to the new list shows rows from an earlier load at once,
        // before the new load ends.
        listView.setAdapter(adapter);
        // A tap passes the row's tid, with its subject under "_forumname", to ViewthreadActivity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinkedHashMap<String, Object> data = adapter.getItem(position);
                Intent i=new Intent(getActivity(), ViewthreadActivity.class);
                i.putExtra("tid", (String) data.get("tid"));
                i.putExtra("_forumname", (String) data.get("subject"));
                startActivity(i);
            }
        });
        loadThreads(rootView);
        return rootView;
    }
    /**
     * view must be the root that holds progressBar2. The activity is read on the calling thread
     * for later use by the background thread, and the host must be a MainActivity.
     */
    public void loadThreads(final View view){
        final MainActivity act = (MainActivity) getActivity();
        // With notifications off, the clear and the add do not refresh the list. The single
        // notifyDataSetChanged on the UI thread shows the whole batch and also turns notifications
        // back on.
        adapter.setNotifyOnChange(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.hotThreadUrl, null);
                    // A status other than 200 becomes an IOException and reaches the catch below.
                    if(con.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException();
                    JSONObject json=HttpHelper.readJson(con);
                    // A "Message" key marks a server notice and not data. Its text is then read
                    // from the top-level "messagestr".
                    if(!json.has("Message")) {
                        JSONArray jsonList =json.getJSONObject("Variables").getJSONArray("data");
                        // Rows are parsed on the background thread into a local list, and the UI
                        // thread gets only a finished batch.
                        final ArrayList<LinkedHashMap<String,Object>> rows=new ArrayList<>();
                        for(int i=0;i<jsonList.length();i++){
                            JSONObject row = jsonList.getJSONObject(i);
                            Iterator<String> it = row.keys();
                            LinkedHashMap<String,Object> tmpMap=new LinkedHashMap<>();
                            while(it.hasNext()){
                                String key = it.next();
                                tmpMap.put(key, row.get(key));
                            }
                            rows.add(tmpMap);
                        }
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                // The adapter outlives the view, so a recreated view replaces its rows.
                                adapter.clear();
                                adapter.addAll(rows);
                                adapter.notifyDataSetChanged();
                                listView.setVisibility(View.VISIBLE);
                                ((ProgressBar) view.findViewById(R.id.progressBar2)).setVisibility(View.GONE);
                            }
                        });
                    }else{
                        // The notice is decoded from HTML for the toast, and the list and progress
                        // bar are left as they were.
                        final String res = Html.fromHtml(json.getString("messagestr")).toString();
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(act,res,Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }catch (IOException | JSONException e){
                    // The rows read before the failure are dropped; the adapter is left as it was.
                    HttpHelper.showNetworkError(act);
                }
            }
        }).start();
    }
}
