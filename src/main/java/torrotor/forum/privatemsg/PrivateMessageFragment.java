/*
 * Shows private messages in two modes set by pmId: empty lists conversations, and a plid shows
 * that conversation's messages with a reply box. onCreate builds the adapter that draws each
 * message row. onCreateView makes the progress dialog, gesture library and list, and wires a row
 * tap that enters a conversation, a left-to-right swipe that returns to the list and a send
 * button, then calls loadMessages. loadMessages posts the current plid on a background thread and
 * refills the adapter on the UI thread. pmId, toUid and startPlidTaken are shared by these
 * callbacks and reset in onDetach.
 */
package torrotor.forum.privatemsg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import torrotor.forum.ForumUrls;
import torrotor.forum.NotificationFragment;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.AvatarLoader;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.torrotor.torrotor.R;

public class PrivateMessageFragment extends Fragment {
    /**
     * Null until onCreateView runs; loadMessages does nothing while it is null.
     */
    ListView listView;
    /**
     * Made anew with each view. Every result path in loadMessages hides it if it is showing,
     * whether or not showProgress opened it.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from R.raw.gestures; swipes are recognized only when load() succeeds.
     */
    private GestureLibrary gestureLibrary;
    public PrivateMessageFragment() {
    }
    private ArrayAdapter<LinkedHashMap<String,Object>> adapter;
    View rootView;
    /**
     * Set in onCreate and used by the background threads for runOnUiThread and toasts.
     */
    Activity activity;
    /**
     * pmId is "" in list mode and the open conversation's plid otherwise. toUid is the reply
     * recipient, taken from the tapped row.
     */
    String pmId="",toUid="";
    /** Set once the parent's start plid has been opened, so that it is opened only once. */
    private boolean startPlidTaken;
    /**
     * Called from the UI thread by the first view, a tap, a swipe and a sent message. Each call
     * starts its own thread, and each result clears and refills the adapter, so the call that ends
     * last is shown.
     */
    public void loadMessages(){
        // When getParentFragment() is non-null and its start plid is above zero, that plid replaces pmId on the
        // first call.
        NotificationFragment parent = (NotificationFragment) getParentFragment();
        if(parent != null && parent.getStartPlid() >0 && !startPlidTaken) {
            pmId = String.valueOf(parent.getStartPlid());
            startPlidTaken = true;
        }
        if(listView != null) {
            final TextView msgView = rootView.findViewById(R.id.txtMsg);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ContentValues post = new ContentValues();
                        if(pmId != null) post.put("plid", pmId);
                        // A non-empty pmId adds "&subop=view", so myPmUrl must already carry a
                        // query string. For example, pmId "12" posts plid=12 to myPmUrl plus
                        // "&subop=view", while pmId "" posts an empty plid to myPmUrl as it is.
                        HttpURLConnection con = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.myPmUrl
                                + (pmId.isEmpty()?"":"&subop=view"), post);
                        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                        JSONObject json = HttpHelper.readJson(con);
                        // The notice under Message.messagestr is shown as a toast, and the list
                        // keeps its earlier rows.
                        if (json.has("Message")) {
                            final String m = Html.fromHtml(json.getJSONObject("Message").getString("messagestr")).toString();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing()) progressDialog.hide();
                                    Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else {
                            final JSONArray jsonList = json.getJSONObject("Variables").getJSONArray("list");
                            // An empty list hides the ListView and shows txtMsg; the reply layer
                            // and progress bar stay as they were.
                            if(jsonList.length()==0){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing()) progressDialog.hide();
                                        listView.setVisibility(View.GONE);
                                        msgView.setVisibility(View.VISIBLE);
                                    }
                                });
                                return;
                            }
                            // With no adapter the result is dropped, but onCreate sets it before
                            // any view exists.
                            if(adapter==null)return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing first makes a switch between list and conversation
                                    // replace the old rows and not add to them.
                                    adapter.clear();
                                    try{
                                        for (int i = 0; i < jsonList.length(); i++) {
                                            JSONObject row = jsonList.getJSONObject(i);
                                            LinkedHashMap<String, Object> tmpMap = new LinkedHashMap<>();
                                            Iterator<String> it = row.keys();
                                            while (it.hasNext()) {
                                                String key = it.next();
                                                tmpMap.put(key, row.get(key));
                                            }
                                            adapter.add(tmpMap);
                                        }
                                    }catch(JSONException e){
                                        // Keep the entries read so far.
                                    }
                                    listView.setVisibility(View.VISIBLE);
                                    msgView.setVisibility(View.GONE);
                                    listView.setAdapter(adapter);
                                    if (progressDialog.isShowing()) progressDialog.hide();
                                    // The reply box appears only inside a conversation, where a
                                    // plid exists to post to.
                                    if(pmId.isEmpty())
                                        rootView.findViewById(R.id.pm_replylayer).setVisibility(View.GONE);
                                    else rootView.findViewById(R.id.pm_replylayer).setVisibility(View.VISIBLE);
                                    // progressBar2 may be absent from this layout, so it is hidden
                                    // only when found.
                                    ProgressBar p=rootView.findViewById(R.id.progressBar2);
                                    if(p!=null)p.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (IOException | JSONException e) {
                        // Only the dialog is hidden here; showNetworkError is called from the
                        // background thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) progressDialog.hide();
                            }
                        });
                        HttpHelper.showNetworkError(activity);
                    }
                }
            }).start();
        }
    }
    /**
     * Changing pmId does not reload; call loadMessages afterwards.
     */
    public String getPmId() {
        return pmId;
    }
    public void setPmId(String pmId) {
        this.pmId = pmId;
    }
    /**
     * Needs progressDialog, so it works only after onCreateView.
     */
    public void showProgress(){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // In list mode, a row written by the signed-in user shows the other party: avatar from
        // touid and name from tousername. Other rows, and every row in a conversation, show the
        // author. For example, with uid "5" and pmId "", a row with authorid 5 and touid 9 shows
        // user 9's avatar.
        adapter=new ArrayAdapter<LinkedHashMap<String,Object>>(activity, R.layout.listview_noti_item){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.listview_noti_item, null);
                LinkedHashMap<String, Object> data = getItem(position);
                ImageView imageView = v.findViewById(R.id.profile_pic_main);
                // String.valueOf lets authorid match the session uid whether the JSON holds a
                // number or a string.
                final String authorIdentifier = String.valueOf(data.get("authorid"));
                Boolean isOwnMessageInList = authorIdentifier.equalsIgnoreCase((String) UserSession.getUserInfo().get("uid")) && pmId.isEmpty();
                if(isOwnMessageInList){
                    AvatarLoader.showAvatar(activity, imageView, String.valueOf(data.get("touid")));
                }else {
                    AvatarLoader.showAvatar(activity, imageView, authorIdentifier);
                }
                TextView messageView = v.findViewById(R.id.message_area);
                ForumUtils.renderClickableHtml(activity, messageView, (String) data.get("message"));
                ((TextView) v.findViewById(R.id.author)).setText((String) data.get(isOwnMessageInList?"tousername":"msgfrom"));
                ((TextView) v.findViewById(R.id._dateline)).setText(ForumUtils.formatDate((String) data.get("dateline")));
                return v;
            }
        };
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both objects need activity, which onCreate sets. They are created again with each new view.
        progressDialog=new ProgressDialog(activity);
        gestureLibrary= GestureLibraries.fromRawResource(activity,R.raw.gestures);
        rootView=inflater.inflate(R.layout.fragment_noti_pmfragment,container,false);
        GestureOverlayView view=rootView.findViewById(R.id.pmfragment_gestureview);
        // If loading fails no listener is added, so no swipe returns to the list.
        if(gestureLibrary.load()){
            view.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
                @Override
                public void onGesturePerformed(GestureOverlayView overlay, Gesture g) {
                    for(Prediction p:gestureLibrary.recognize(g)){
                        // Only predictions scoring above 1.0 named "left_to_right" count. Each
                        // match resets pmId and reloads the list, so two matches load it twice.
                        if(p.score>1.0 && p.name.equalsIgnoreCase("left_to_right")){
                            pmId="";
                            loadMessages();
                        }
                    }
                }
            });
        }
        // With a transparent color, gesture strokes are never drawn over the messages.
        view.setGestureColor(Color.TRANSPARENT);
        view.setUncertainGestureColor(Color.TRANSPARENT);
        listView = rootView.findViewById(R.id.contentList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps act only in list mode; inside a conversation, rows do nothing. The tap
                // already runs on the UI thread, so runOnUiThread shows the dialog at once.
                if(pmId.isEmpty()){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress();
                        }
                    });
                    LinkedHashMap<String, Object> data = adapter.getItem(position);
                    // The row's plid opens that conversation, and its touid becomes the reply
                    // recipient.
                    pmId = (String) data.get("plid");
                    toUid = (String) data.get("touid");
                    loadMessages();
                }
            }
        });
        final EditText postEditor = rootView.findViewById(R.id.post_editor);
        // Losing focus hides the keyboard for this editor.
        postEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b)
                    ForumUtils.hideKeyboard(activity, (EditText)view);
            }
        });
        // Posts the text with plid, touid, formhash and pmsubmit=yes. A Message whose messageval
        // is not do_success is toasted. Otherwise a pmid under Variables means the message was
        // sent, and anything else is a network error.
        final View.OnClickListener sendListener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContentValues post = new ContentValues();
                            // The editor text is read on this background thread, at send time.
                            post.put("message",postEditor.getText().toString());
                            post.put("plid",pmId);
                            post.put("touid",toUid);
                            post.put("formhash", UserSession.getFormhash());
                            post.put("pmsubmit","yes");
                            HttpURLConnection con = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.sendPmUrl, post);
                            if(con.getResponseCode()!=HttpURLConnection.HTTP_OK){
                                throw new IOException();
                            }
                            JSONObject json = HttpHelper.readJson(con);
                            if(json.has("Message") && !json.getJSONObject("Message").getString("messageval").equalsIgnoreCase("do_success")){
                                final String res = Html.fromHtml(json.getJSONObject("Message").getString("messagestr")).toString();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity,res,Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else if(json.getJSONObject("Variables").has("pmid")){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        postEditor.setText("");
                                        // Reloading the open conversation shows the sent message.
                                        loadMessages();
                                        Toast.makeText(activity,R.string.pm_sent,Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else{
                                HttpHelper.showNetworkError(activity);
                            }
                        }catch(IOException | JSONException e){
                            HttpHelper.showNetworkError(activity);
                        }
                    }
                }).start();
            }
        };
        rootView.findViewById(R.id.cmdSend).setOnClickListener(sendListener);
        // pmId may still hold a plid from an earlier view in the same attachment, so the new view
        // can open in that conversation.
        loadMessages();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both ids are reset, so the next view starts in list mode unless getParentFragment() supplies a start
        // plid. onCreateView builds a new gestureLibrary.
        pmId="";toUid="";startPlidTaken=false;
        gestureLibrary=null;
    }
}
