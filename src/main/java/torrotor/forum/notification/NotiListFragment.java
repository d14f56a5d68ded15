/*
 * Shows the newest forum threads in a list and opens a thread when a row is tapped. onCreateView
 * inflates the layout, builds an adapter that fills each row from a key-value map, wires the tap
 * handler and then calls loadNewThreads. That method posts to the new-threads URL on a background
 * thread. On the UI thread it either toasts the server's error text and shows the no-data image,
 * or turns every JSON row into a map, appends it and swaps the progress bar for the list. Network
 * and JSON failures go to HttpHelper.showNetworkError.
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
import torrotor.forum.net.HttpHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.torrotor.torrotor.R;

public class NotiListFragment extends Fragment {

    /**
     * view must be the root that holds contentList and progressBar2, and adapter must already
     * exist, as onCreateView ensures before calling. Rows are appended with add and never cleared,
     * so a second call on the same adapter lists every thread twice.
     */
    public void loadNewThreads(final View view){
        final ListView listView = view.findViewById(R.id.contentList);
        // The adapter of this view, so that a load for an older view does not fill a newer one.
        final ArrayAdapter<LinkedHashMap<String,Object>> viewAdapter = adapter;
        // The activity is read here on the calling thread because the background thread needs it
        // for runOnUiThread and toasts; the cast requires the host to be a MainActivity.
        final MainActivity act = (MainActivity) getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.newThreadsUrl, null);
                    // A status other than 200 becomes an IOException, so the one catch below
                    // handles it like a lost connection.
                    if(con.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException();
                    JSONObject json=HttpHelper.readJson(con);
                    // A response with an "error" key holds an HTML message; Html.fromHtml turns it
                    // into plain text for the toast.
                    if(json.has("error")) {
                        final String msg = Html.fromHtml(json.getString("error")).toString();
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(act,msg,Toast.LENGTH_LONG).show();
                                act.findViewById(R.id.noDataImg).setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        // The data must sit under Variables.data as an array; if either level is
                        // missing, a JSONException reaches the outer catch.
                        final JSONArray jsonList =json.getJSONObject("Variables").getJSONArray("data");
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // Each JSON object is copied into a LinkedHashMap in the order
                                    // keys() gives. Values keep their JSON types, so the String
                                    // casts in getView need the server to send subject, author,
                                    // replies and dateline as strings.
                                    for(int i=0;i<jsonList.length();i++){
                                        JSONObject row = jsonList.getJSONObject(i);
                                        Iterator<String> it = row.keys();
                                        LinkedHashMap<String,Object> tmpMap=new LinkedHashMap<>();
                                        while(it.hasNext()){
                                            String key = it.next();
                                            tmpMap.put(key, row.get(key));
                                        }
                                        // Notify-on-change is left on here, so every add refreshes
                                        // the list.
                                        viewAdapter.add(tmpMap);
                                    }
                                    // The list is shown only after the whole array is added; an
                                    // empty array still shows it, with no rows.
                                    listView.setVisibility(View.VISIBLE);
                                    ((ProgressBar)view.findViewById(R.id.progressBar2)).setVisibility(View.GONE);
                                }catch(JSONException e){HttpHelper.showNetworkError(act);}
                            }
                        });
                    }
                }catch (IOException | JSONException e){
                    HttpHelper.showNetworkError(act);
                }
            }
        }).start();
    }
    /**
     * Set in onCreateView, so it is null until a view exists, and each new view gets a new, empty
     * adapter.
     */
    private ArrayAdapter<LinkedHashMap<String,Object>> adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_noti_subfragment, container, false);
        // Each row inflates a new listview_thread_item. The subject is reduced to plain text,
        // while the dateline keeps the spans that Html.fromHtml builds.
        adapter = new ArrayAdapter<LinkedHashMap<String,Object>>(getActivity(), R.layout.listview_thread_item){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.listview_thread_item, null);
                LinkedHashMap<String,Object> data = getItem(position);
                ((TextView) rowView.findViewById(R.id.subject)).setText(Html.fromHtml((String)data.get("subject")).toString());
                ((TextView) rowView.findViewById(R.id.author)).setText((String) data.get("author"));
                ((TextView) rowView.findViewById(R.id.replies)).setText((String) data.get("replies"));
                ((TextView) rowView.findViewById(R.id._dateline)).setText(Html.fromHtml((String) data.get("dateline")));
                return rowView;
            }
        };
        ListView listView = rootView.findViewById(R.id.contentList);
        listView.setAdapter(adapter);
        // A tap passes the row's tid, with its subject under "_forumname", to ViewthreadActivity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinkedHashMap<String,Object> data = adapter.getItem(position);
                Intent i=new Intent(getActivity(), ViewthreadActivity.class);
                i.putExtra("tid", (String) data.get("tid"));
                i.putExtra("_forumname", (String) data.get("subject"));
                startActivity(i);
            }
        });
        // The load starts after the adapter is attached, so rows from the background thread land
        // in the list on screen.
        loadNewThreads(rootView);
        return rootView;
    }

}
