/*
 * Shows one forum thread as a scrolling list of posts fetched page by page from the forum's JSON
 * API. loadPosts fetches a page on a worker thread, updates the shared page counters and merges
 * the page's posts into postAdapter on the UI thread, then calls itself for the next page until
 * currentPage reaches targetPage; ScrollListener and LoadMoreTask raise targetPage as the reader
 * nears the end. onCreate, onActivityResult and the reload menu item start again from page 1. The
 * adapter builds every row from a post map, folding attachments into the message HTML and wiring
 * reply, report, buy and favourite actions.
 */
package torrotor.forum;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.AvatarLoader;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;

import tw.torrotor.torrotor.R;

public class ViewthreadActivity extends AppCompatActivity implements
        GestureOverlayView.OnGesturePerformedListener, LoginFragment.OnFragmentInteractionListener {
    /**
     * Set in onCreateOptionsMenu; the share item only hands it an intent when it is non-null.
     */
    ShareActionProvider shareProvider;
    /**
     * Page count of the thread, recomputed from the reply count by every successful loadPosts;
     * ScrollListener stops asking for more once currentPage reaches it.
     */
    int maxPage = 1;
    /**
     * Highest page fetched so far; it only grows inside loadPosts, and LoadMoreTask asks for the
     * page right after it.
     */
    int loadedPage = 1;
    /**
     * Last page reached by the scroll-driven chain in loadPosts; only calls with
     * calledFromScrollListener true move it.
     */
    int currentPage = 1;
    /**
     * Page at which the chain in loadPosts stops, raised by LoadMoreTask to at most two pages past
     * currentPage.
     */
    int targetPage = 1;
    String threadId;
    /**
     * One map per post, copied from the post's JSON keys; post i of page p sits at position (p -
     * 1) * 15 + i, so row 0 is the first post.
     */
    ArrayAdapter<LinkedHashMap<String, Object>> postAdapter;
    /**
     * Index just past the last visible row, written on every scroll event by ScrollListener.
     */
    int lastVisibleIndex = 0;
    /**
     * True from the arrival of a scroll-driven page until the chain reaches targetPage.
     */
    Boolean refreshing;
    /**
     * Guard against starting a second scroll-driven load: ScrollListener sets it, and the worker
     * in loadPosts clears it when it ends.
     */
    Boolean loading = false;
    private GestureLibrary gestureLibrary;
    /**
     * Forum id taken from the thread's fid and passed on to the reply screen.
     */
    int forumId = 0;
    private String threadSubject;
    /**
     * Read by getView to add a buy button under the first post; set by loadPosts for priced
     * threads in forums that allow paying.
     */
    Boolean paidThread = false;

    /**
     * Fetches page pageNo of the thread on a new thread and merges its posts into postAdapter. A
     * call with calledFromScrollListener true is part of the chain toward targetPage: it advances
     * currentPage and, while currentPage is still below targetPage, requests the following page
     * too.
     */
    public void loadPosts(final int threadIdInt, final int pageNo, final Boolean calledFromScrollListener) {

        if (calledFromScrollListener) {
            // A chain call returns at once when the target is already reached, e.g. currentPage 4
            // and targetPage 4 fetches nothing.
            if (currentPage >= targetPage) {
                return;
            }
        }
        // Posted to the UI thread because loadPosts is also called from LoadMoreTask and from its
        // own worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ViewthreadActivity.this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
            }
        });

        Thread getPostListThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The thread id and page go in the query string; no form parameters are
                    // passed.
                    HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST,
                            ForumUrls.viewThreadUrl + "&tid=" + threadIdInt + "&page=" + pageNo, null);
                    // A non-200 status becomes an IOException so it ends in the same network-error
                    // path as a failed connection.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                    JSONObject json = HttpHelper.readJson(connection);
                    JSONObject variables = json.getJSONObject("Variables");
                    // The formhash is refreshed from each page response so the report and
                    // favourite requests below send the latest one.
                    if (variables.has("formhash")) {
                        UserSession.setFormhash(variables.getString("formhash"));
                    }
                    // A Message object in the reply means the server sent a notice instead of the
                    // posts; that case is handled in the else branch.
                    if (!json.has("Message")) {
                        if (calledFromScrollListener) {
                            refreshing = true;
                            // Only chain calls move currentPage; first loads and reloads of page 1
                            // leave it at 1.
                            currentPage = pageNo;
                        }
                        // loadedPage never goes down: fetching page 2 after page 5 keeps it at 5.
                        loadedPage = loadedPage > pageNo ? loadedPage : pageNo;
                        JSONObject variablesJson = json.getJSONObject("Variables");
                        JSONObject threadJson = variablesJson.getJSONObject("thread");
                        JSONArray postListJson = variablesJson.getJSONArray("postlist");
                        // paidThread needs both a positive price and forum_threadpay true, and it
                        // is only ever set to true here.
                        if (threadJson.getInt("price") > 0) {
                            if (variablesJson.getBoolean("forum_threadpay")) {
                                paidThread = true;
                            }
                        }
                        // Html.fromHtml turns entities and tags in the subject into plain text for
                        // the title and the first row.
                        threadSubject = Html.fromHtml(threadJson.getString("subject")).toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewthreadActivity.this.findViewById(R.id.layer_viewthread).setVisibility(View.VISIBLE);
                                // onCreate titles the bar with the forum name from the intent, so
                                // the subject is used only when that extra was missing or empty.
                                androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
                                if (actionBar != null) {
                                    CharSequence actionBarTitle = actionBar.getTitle();
                                    if (actionBarTitle == null || actionBarTitle.length() == 0) {
                                        actionBar.setTitle(threadSubject);
                                    }
                                }
                            }
                        });
                        // Float division lets ceil round up: 31 replies gives ceil(2.07) = 3
                        // pages, 30 gives 2, and 0 gives 0.
                        maxPage = (int) Math.ceil(Integer.valueOf(threadJson.getString("replies")) / 15f);
                        forumId = Integer.valueOf(threadJson.getString("fid"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Notifications are held back while a whole page is added, so the
                                // list redraws once, at the notifyDataSetChanged call below.
                                postAdapter.setNotifyOnChange(false);
                                try {
                                    // First adapter position of this page: page 3 starts at (3 -
                                    // 1) * 15 = 30.
                                    int index = (pageNo - 1) * 15;
                                    for (int i = 0; i < postListJson.length(); ++i, ++index) {
                                        JSONObject post = postListJson.getJSONObject(i);
                                        Iterator<String> keys = post.keys();
                                        // Positions not yet in the adapter get a new map, and
                                        // existing ones have the fresh keys written over their old
                                        // values. add appends at the current end rather than at
                                        // index, so positions match pages only when each page
                                        // follows the one before it.
                                        if (postAdapter.getCount() <= index) {
                                            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                Object value = post.get(key);
                                                map.put(key, value);
                                            }
                                            postAdapter.add(map);
                                        } else {
                                            // Guards against a negative index, which a pageNo
                                            // below 1 would give.
                                            if (index >= 0) {
                                                LinkedHashMap<String, Object> map = postAdapter.getItem(index);
                                                while (keys.hasNext()) {
                                                    String key = keys.next();
                                                    Object value = post.get(key);
                                                    map.put(key, value);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A bad post ends the loop; posts already added or merged
                                    // stay, and the list is still refreshed below.
                                    HttpHelper.showNetworkError(ViewthreadActivity.this);
                                }
                                // Besides redrawing, this turns notifyOnChange back on, undoing
                                // the setNotifyOnChange(false) above.
                                postAdapter.notifyDataSetChanged();
                            }
                        });

                        // The chain stops when currentPage is at or past targetPage. Otherwise it
                        // requests the page after currentPage from this same worker thread.
                        if (currentPage >= targetPage) {
                            refreshing = false;
                        } else {
                            // Example: after LoadMoreTask sets targetPage 4 and page 3 arrives,
                            // this requests page 4; when page 4 arrives, currentPage equals
                            // targetPage and the chain ends. The nested call starts its own worker
                            // and returns, so this thread goes on to its finally block.
                            loadPosts(threadIdInt, currentPage + 1, true);
                        }
                    } else {
                        // The server's notice is shown with its HTML removed.
                        final String messageText = Html.fromHtml(json.getJSONObject("Message").getString("messagestr")).toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), messageText, Toast.LENGTH_LONG).show();
                            }
                        });
                        // On page 1 there is nothing to show, so the screen closes; for later
                        // pages the posts already loaded stay.
                        if (pageNo == 1) {
                            ViewthreadActivity.this.finish();
                        }
                    }
                } catch (IOException | JSONException e) {
                    // Connection failures, non-200 replies and missing or mistyped JSON fields all
                    // end here.
                    HttpHelper.showNetworkError(ViewthreadActivity.this);
                } finally {
                    // Cleared on every outcome, errors included, so scrolling can start another
                    // load.
                    loading = false;
                }
            }
        });
        getPostListThread.start();
    }

    /**
     * Pairs the close with a slide to the right, the reverse of the slide played in onCreate; the
     * gesture, the home item and the error paths all call finish, so they all get it.
     */
    @Override
    public void finish() {
        super.finish();

        // slide
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result code 1234 from any started activity, such as the reply screen, means the thread
        // changed: the counters go back to 1 and page 1 is fetched again into an empty list. The
        // request code is not checked.
        if (resultCode == 1234) {

            // reset
            maxPage = 1;
            targetPage = 1;
            currentPage = 1;
            loadedPage = 1;
            loading = false;

            postAdapter.clear();
            // maxPage was just set to 1, so this fetches page 1, and passing false skips the chain
            // check.
            loadPosts(Integer.valueOf(threadId), maxPage, false);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Sets up the action bar and transition and builds the adapter that draws each post. Then,
     * given a tid extra and a gesture library that loads, it wires the list, gesture overlay and
     * scroll listener and loads page 1; if either is missing, the screen closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        // slide
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_viewthread);
        // getView inflates a fresh row on every call and ignores convertView, so views added to
        // one row, such as the buy button or an ad WebView, never show up on another post's row.
        postAdapter = new ArrayAdapter<LinkedHashMap<String, Object>>(this, R.layout.listview_viewthread_reply) {
            @SuppressLint("InflateParams")
            @NonNull
            @Override
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Row 0 uses the first-post layout with the subject and favourite button; every
                // other row uses the reply layout.
                View childview = li.inflate(position == 0 ? R.layout.listview_viewthread_firstpost
                        : R.layout.listview_viewthread_reply, null);
                final LinkedHashMap<String, Object> post = getItem(position);

                // avatar
                ImageView avatarImageView = childview.findViewById(R.id.profile_pic_main);
                // String.valueOf gives the text "null" when the post has no authorid.
                AvatarLoader.showAvatar(ViewthreadActivity.this, avatarImageView, String.valueOf(post.get("authorid")));
                // message
                String msg = (String) post.get("message");
                // also insert attachment images into message
                try {
                    // imagelist holds the ids of attachments to show inline; each becomes an img
                    // tag appended to the message and is removed from the copy so the loop below
                    // does not also link it.
                    JSONArray imageList = (JSONArray) post.get("imagelist");
                    // A copy: the removals below must not change the post kept in the adapter,
                    // which is drawn again on every redraw of its row.
                    JSONObject attachmentList = post.get("attachments") == null ? null : new JSONObject(post.get("attachments").toString());
                    if (attachmentList != null) {
                        if (imageList != null) {
                            for (int i = 0; i < imageList.length(); i++) {
                                String attachmentId = imageList.getString(i);
                                // An id missing from attachments throws JSONException, which ends
                                // all attachment handling at the catch below with only the tags
                                // added so far.
                                JSONObject attachment = attachmentList.getJSONObject(attachmentId);
                                String imageUrl = ForumUrls.scheme + "://" + ForumUrls.host + "/" +
                                        attachment.getString("url") + attachment.getString("attachment");
                                // htmlEncode keeps quotes and ampersands in the URL from breaking
                                // out of the src attribute.
                                msg += "<img src=\"" + TextUtils.htmlEncode(imageUrl) + "\"/>";
                                attachmentList.remove(attachmentId); // remove
                            }
                        }
                        // add remaining attachments to 'msg', this makes them clickable and downloadable
                        Iterator<String> keys = attachmentList.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject attachment = attachmentList.getJSONObject(key);
                            // Only attachments with an aid_encoded value become download links;
                            // the rest are left for the tag removal further down.
                            if (attachment.has("aid_encoded")) {
                                // Pattern.quote matches the id literally, so key 12 finds
                                // "[attach]12[/attach]" and nothing else.
                                Matcher m = Pattern.compile("\\[attach]" + Pattern.quote(key) + "\\[/attach]").matcher(msg);
                                String anchor = ForumUrls.scheme + "://" + ForumUrls.host + "/"
                                        + "forum.php?mod=attachment&aid=" + attachment.getString("aid_encoded");
                                String link = "<a href=\"" + TextUtils.htmlEncode(anchor) + "\">"
                                        + TextUtils.htmlEncode(attachment.getString("filename")) + "</a>";
                                // replaceAll starts over from the beginning, so every placeholder
                                // for this id is replaced, and quoteReplacement keeps a $ or
                                // backslash in the file name literal.
                                if (m.find()) { // anchor in original place
                                    msg = m.replaceAll(Matcher.quoteReplacement(link));
                                } else {
                                    // With no placeholder, the link goes at the end of the
                                    // message.
                                    msg += link;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // just in case some json key chance
                }
                // Placeholders still left, e.g. for attachments without aid_encoded, are removed
                // here; only tags with an all-digit id match the pattern.
                if (msg.contains("[/attach]")) {
                    // no attached media files support yet, at least remove the attachments
                    msg = msg.replaceAll("\\[attach](\\d+)\\[\\/attach]", "");

                }
                TextView threadMessageTextView = childview.findViewById(R.id.thread_message);
                ForumUtils.renderClickableHtml(ViewthreadActivity.this, threadMessageTextView, msg);
                // reply button
                childview.findViewById(position == 0 ? R.id.txtReply : R.id.txtReply_2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first-post and reply layouts use different ids for this button.
                        // Logged-in users get the reply screen with the forum, thread and post ids
                        // under request code 12345; others get the login popup.
                        if (UserSession.isLoggedIn()) {
                            Intent newReplyIntent = new Intent(ViewthreadActivity.this, NewreplyActivity.class);
                            newReplyIntent.putExtra("fid", forumId);
                            newReplyIntent.putExtra("tid", Integer.valueOf(threadId));
                            newReplyIntent.putExtra("pid", (String) post.get("pid"));
                            startActivityForResult(newReplyIntent, 12345);
                        } else {
                            ForumUtils.showLoginPopup(ViewthreadActivity.this);
                        }
                    }
                });
                // popup menu button
                childview.findViewById(R.id.downArrow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Per-post menu; report is the only item handled here.
                        PopupMenu popup = new PopupMenu(ViewthreadActivity.this, v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_viewthread_reply_popup, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();

                                switch (id) {
                                    case R.id.report:
                                        // The reason field; it hides the keyboard when it loses
                                        // focus, and the dialog's cancel listener does the same.
                                        final EditText edittext = new EditText(ViewthreadActivity.this);
                                        edittext.setGravity(Gravity.CENTER_HORIZONTAL);
                                        edittext.setHint(R.string.report_reason);
                                        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v1, boolean hasFocus) {
                                                if (hasFocus == false) {
                                                    ForumUtils.hideKeyboard(ViewthreadActivity.this, (EditText) v1);
                                                }
                                            }
                                        });
                                        new AlertDialog.Builder(ViewthreadActivity.this)
                                                .setTitle(R.string.report_title)
                                                .setMessage(R.string.report_reason)
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        ForumUtils.hideKeyboard(ViewthreadActivity.this, edittext);
                                                    }
                                                })
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // An empty reason only shows a toast; the dialog
                                                        // still closes and nothing is sent.
                                                        if (edittext.getText().length() == 0) {
                                                            Toast.makeText(ViewthreadActivity.this, R.string.report_reason_missing, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            final String reason = edittext.getText().toString();
                                                            // The report is posted off the UI thread; rid is
                                                            // this post's pid, tid is the thread, and formhash
                                                            // is the one last stored from a page response.
                                                            new AsyncTask<Void, Void, Void>() {
                                                                @Override
                                                                protected Void doInBackground(Void... voids) {
                                                                    ContentValues params = new ContentValues();
                                                                    params.put("formhash", UserSession.getFormhash());
                                                                    params.put("message", reason);
                                                                    params.put("rtype", "post");
                                                                    params.put("tid", threadId);
                                                                    params.put("rid", (String) post.get("pid"));
                                                                    params.put("inajax", "1");
                                                                    params.put("reportsubmit", "1");

                                                                    try {
                                                                        HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST,
                                                                                ForumUrls.reportUrl, params);
                                                                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                                            // Success needs a Message whose messageval equals
                                                                            // report_succeed after trimming and ignoring case;
                                                                            // any other reply goes to the else branch, which
                                                                            // shows the server's messagestr.
                                                                            JSONObject json = HttpHelper.readJson(connection);
                                                                            // report succeed
                                                                            if (json.has("Message") && json.getJSONObject("Message").getString("messageval").trim().equalsIgnoreCase("report_succeed")) {
                                                                                ViewthreadActivity.this.runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        Toast.makeText(ViewthreadActivity.this, R.string.report_succeed, Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });
                                                                            }
                                                                            // error message
                                                                            else {
                                                                                // A reply without Message throws JSONException here,
                                                                                // which ends in the connection-error toast.
                                                                                final String errorText = json.getJSONObject("Message").getString("messagestr");
                                                                                ViewthreadActivity.this.runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        Toast.makeText(ViewthreadActivity.this, errorText, Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });
                                                                            }
                                                                        } else {
                                                                            // A non-200 status, an I/O failure and bad JSON all
                                                                            // show the same connection-error toast.
                                                                            ViewthreadActivity.this.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    Toast.makeText(ViewthreadActivity.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            });
                                                                        }

                                                                    } catch (IOException e) {
                                                                        ViewthreadActivity.this.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                Toast.makeText(ViewthreadActivity.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        });
                                                                    } catch (JSONException e) {
                                                                        ViewthreadActivity.this.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                Toast.makeText(ViewthreadActivity.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        });
                                                                    }
                                                                    return null;
                                                                }
                                                            }.execute();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // do nothing.
                                                    }
                                                })
                                                .setView(edittext)
                                                .create()
                                                .show();
                                        // Consumes the report click; other items return false.
                                        return true;
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
                // add buy button
                if (position == 0) // first post
                {
                    // Only the first post of a paid thread gets the buy button, created in code
                    // and centred below the message at the bottom of the first-post layer.
                    if (paidThread) {
                        Button button = new Button(ViewthreadActivity.this);
                        button.setGravity(Gravity.CENTER_HORIZONTAL);
                        button.setText(R.string.buy_thread);
                        RelativeLayout.LayoutParams buttonParams =
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        buttonParams.addRule(RelativeLayout.BELOW, threadMessageTextView.getId());
                        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        button.setLayoutParams(buttonParams);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the pay page for this thread and the first post's pid.
                                ForumUtils.openUrl(ViewthreadActivity.this, ForumUrls.payUrl + "&tid=" + threadId + "&pid=" + String.valueOf(post.get("pid")));
                            }
                        });
                        RelativeLayout layerPostFirst = childview.findViewById(R.id.layer_post_first);
                        layerPostFirst.addView(button);
                    }

                    // favour button
                    View favourButton = childview.findViewById(R.id.txtTrack);
                    favourButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Disabled while the request runs so repeated taps send nothing extra;
                            // the finally block enables it again on the UI thread whatever the
                            // outcome.
                            v.setEnabled(false);

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ContentValues params = new ContentValues();
                                        params.put("favoritesubmit", "yes");
                                        params.put("formhash", UserSession.getFormhash());
                                        // Favourites the thread through the favthread module with
                                        // the stored formhash.
                                        String url = ForumUrls.apiBaseUrl() + "&module=favthread&id=" + threadId;
                                        HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, url, params);
                                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                            throw new IOException();
                                        }
                                        // The JSON is read but not inspected: any parseable 200
                                        // reply counts as done, and an unparseable one shows the
                                        // network error.
                                        HttpHelper.readJson(connection);
                                        // show favour add message
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ViewthreadActivity.this, "ok", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    } catch (IOException e) {
                                        HttpHelper.showNetworkError(ViewthreadActivity.this);
                                    } catch (JSONException e) {
                                        HttpHelper.showNetworkError(ViewthreadActivity.this);
                                    } finally {
                                        // re-enable the button on main thread
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                v.setEnabled(true);
                                            }
                                        });
                                    }
                                }
                            });

                            thread.start();
                        }
                    });
                }
                if (position == 1) // the first reply
                {
                    // Only the first reply shows the header line that separates replies from the
                    // first post, and only when its layout has one.
                    View topLine = childview.findViewById(R.id.layer_post_reply_header);
                    if (topLine != null) {
                        topLine.setVisibility(View.VISIBLE);
                    }
                }

                // add ad
                Object ad = post.get("adhtml");
                // adhtml is used only when it is a String.
                if (ad != null && ad instanceof String) {
                    String adHtml = (String) ad;
                    // The appended style keeps ad images within the WebView's bounds.
                    adHtml += "<style>img {max-width: 100%; max-height: 100%;}</style>"; // scale to fit layout
                    final WebView webview = new WebView(ViewthreadActivity.this);
                    webview.setInitialScale(1);
                    webview.setVerticalScrollBarEnabled(false);
                    webview.setHorizontalScrollBarEnabled(false);
                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.getSettings().setBuiltInZoomControls(false);
                    webview.getSettings().setUseWideViewPort(true);
                    // Links tapped in the ad open through ForumUtils.openUrl; returning true stops
                    // the WebView itself from loading them.
                    webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            ForumUtils.openUrl(ViewthreadActivity.this, url);
                            return true;
                        }
                    });
                    // The API base URL lets relative links and images in the ad resolve against
                    // the forum.
                    webview.loadDataWithBaseURL(ForumUrls.apiBaseUrl(), adHtml, "text/html", "utf-8", "");

                    // The ad is full width and 350 pixels high, placed 20 pixels below the post's
                    // bottom layer.
                    RelativeLayout.LayoutParams lp =
                            new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    350);
                    lp.addRule(RelativeLayout.BELOW, position == 0 ? R.id.layer_post_first_button : R.id.layer_post_reply);
                    lp.setMargins(0, 20, 0, 0);
                    webview.setLayoutParams(lp);

                    // The WebView goes into the parent of that anchor layer, cast to
                    // RelativeLayout; if the layout has no such anchor, the ad is not added.
                    View parentLayerView = childview.findViewById(position == 0 ? R.id.layer_post_first_button : R.id.layer_post_reply);
                    if (parentLayerView != null) {
                        RelativeLayout layerView = (RelativeLayout) parentLayerView.getParent();
                        if (layerView != null) {
                            layerView.addView(webview);
                        }
                    }
                }

                // author
                ((TextView) childview.findViewById(R.id.author)).setText((String) post.get("username"));
                // date-added
                ((TextView) childview.findViewById(R.id._dateline)).setText((position > 0 ? "B" + position + "," : "") + Html.fromHtml((String) post.get("dateline")));
                // thread subject
                if (position == 0) {
                    ((TextView) childview.findViewById(R.id.tsubject)).setText(threadSubject);
                }
                return childview;
            }
        };
        // The forum name extra is the first title; loadPosts puts the thread subject there only
        // when this left it empty.
        getSupportActionBar().setTitle(getIntent().getStringExtra("_forumname")); // forum name
        String tid = getIntent().getStringExtra("tid");
        // Without a thread id nothing is loaded and the screen closes.
        if (tid == null || tid.isEmpty()) {
            // return to last activity
            finish();
        } else {
            threadId = tid;
            gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
            // A gesture library that fails to load also closes the screen.
            if (!gestureLibrary.load()) {
                // return to last activity
                finish();
            } else {
                // load gesture overlay
                GestureOverlayView gestureOverlay = findViewById(R.id.gestureOverlayView);
                // Transparent strokes keep drawn gestures invisible.
                gestureOverlay.setGestureColor(Color.TRANSPARENT);
                gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
                gestureOverlay.addOnGesturePerformedListener(this);

                ListView postListView = findViewById(R.id.postlist);
                postListView.setAdapter(postAdapter);
                postListView.setOnScrollListener(new ScrollListener(this, tid));
                // loadedPage is still 1, and false skips the chain check, so this fetches only
                // page 1 and currentPage stays 1.
                loadPosts(Integer.parseInt(tid), loadedPage, false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_viewthread, menu);

        // share button
        MenuItem share = menu.findItem(R.id.share);
        // Reuses the provider declared for the share item, or creates one and attaches it when
        // there is none.
        shareProvider = (ShareActionProvider) androidx.core.view.MenuItemCompat.getActionProvider(share);
        if (shareProvider == null) {
            shareProvider = new ShareActionProvider(ViewthreadActivity.this);
            androidx.core.view.MenuItemCompat.setActionProvider(share, shareProvider);
        }
        return true;
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Any prediction named left_to_right, matched ignoring case, with a score above 1.0 closes
        // the screen; weaker matches are ignored.
        for (final Prediction prediction : gestureLibrary.recognize(gesture)) {
            if (prediction.score > 1.0) {
                if (prediction.name.equalsIgnoreCase("left_to_right")) {
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // home/back
            case R.id.home:
            // Both the app's own home id and the platform's home id close the screen.
            case android.R.id.home: {
                finish();
            }
            return true;
            // copy-link
            case R.id.copy_link: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text",
                        ForumUrls.scheme + "://" + ForumUrls.host + "/thread-" + threadId + "-1-1.html");
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
            }
            return true;
            case R.id.share: {
                // Only sets the share intent; without a provider the case breaks out to the
                // default handling.
                if (shareProvider != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, ForumUrls.scheme + "://" + ForumUrls.host + "/thread-" + threadId + "-1-1.html");
                    shareProvider.setShareIntent(shareIntent);
                    return true;
                }
            }
            break;
            // force refresh
            case R.id.reloadPage: {
                // reset: the page counters too, so scrolling loads the later pages again
                postAdapter.clear();
                postAdapter.notifyDataSetChanged();
                // maxPage keeps its old value until page 1 arrives and recomputes it.
                currentPage = targetPage = loadedPage = 1;
                // Passing false keeps currentPage at 1, so the chain stops after page 1 and later
                // pages come from scrolling.
                loadPosts(Integer.valueOf(threadId), 1, false);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
