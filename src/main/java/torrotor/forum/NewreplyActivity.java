/*
 * Posts one reply to a thread. onCreate reads the ids from the intent and wires the send button. A
 * tap checks the text, disables the button and starts a worker thread. The thread builds the form
 * body, posts it, and reads the JSON reply. On the UI thread it then either finishes with a result
 * or shows the server's message in a toast, and in every case it enables the button again. The
 * formhash comes from the static UserSession state that an earlier thread page filled in.
 */
package torrotor.forum;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;

import tw.torrotor.torrotor.R;

/**
 * Writes a reply to a thread. ViewthreadActivity starts it with the extras fid (int), tid (int)
 * and pid (String, the post replied to) and reloads the thread on result 1234.
 */
public class NewreplyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newreply);

        // A missing fid or tid extra becomes 0, and that 0 is then sent as it is, in the URL or in
        // the body.
        final int forumId = getIntent().getIntExtra("fid", 0);
        final int threadId = getIntent().getIntExtra("tid", 0);
        // A null pid means a reply to the thread itself rather than to one post, and then no
        // reppid field is sent.
        final String replyPid = getIntent().getStringExtra("pid");

        final EditText editor = findViewById(R.id.editor_message);
        findViewById(R.id.cmdSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Empty or whitespace-only replies are refused with the same toast as the other
                // editors.
                if (editor.getText().toString().trim().length() == 0) {
                    Toast.makeText(NewreplyActivity.this, R.string.content_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled until the request ends, so a second tap cannot post the reply twice.
                v.setEnabled(false);
                // The text is read on the UI thread before the worker starts. Only the empty check
                // trims it; the message is posted exactly as typed.
                final String message = editor.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The formhash is the one ViewthreadActivity stored from the thread
                            // page.
                            ContentValues params = new ContentValues();
                            params.put("message", message);
                            params.put("formhash", UserSession.getFormhash());
                            // The thread id goes in the body, while the forum id is appended to
                            // the URL when the request is sent.
                            params.put("tid", String.valueOf(threadId));
                            params.put("replysubmit", "yes");
                            if (replyPid != null) {
                                params.put("reppid", replyPid);
                            }
                            HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST,
                                    ForumUrls.sendReplyUrl + forumId, params);
                            // A non-200 status is turned into an IOException, so it takes the same
                            // path as a failed connection.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                throw new IOException();
                            }
                            // A reply without a "Message" object throws JSONException and shows
                            // the network error.
                            JSONObject msg = HttpHelper.readJson(connection).getJSONObject("Message");
                            // Success is judged by the end of messageval after trimming and
                            // lowercasing. For example, "Post_Reply_Succeed " passes, and any
                            // other text falls through to the toast branch.
                            if (msg.getString("messageval").trim().toLowerCase().endsWith("succeed")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The result is set before finish() so that it reaches the
                                        // activity that started this one.
                                        setResult(1234);
                                        finish();
                                    }
                                });
                            } else {
                                // messagestr can hold HTML markup, so fromHtml turns it into plain
                                // text before the toast shows it.
                                final String messageText = Html.fromHtml(msg.getString("messagestr")).toString();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(NewreplyActivity.this, messageText, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (IOException | JSONException e) {
                            // Reached on a failed connection, a non-200 status, an unreadable
                            // body, or a reply missing one of the fields read above.
                            HttpHelper.showNetworkError(NewreplyActivity.this);
                        } finally {
                            // Runs after success, refusal and error alike, so the user can tap
                            // again after a refusal. It is posted because views may only change on
                            // the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }
}
