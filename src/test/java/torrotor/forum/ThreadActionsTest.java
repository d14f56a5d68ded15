/*
 * Robolectric tests of actions on posts in the thread screen: adding a favourite, reporting a
 * post, and replying. openThread fills the thread and posts fields that tap and report use, so
 * each test calls it first. Results are checked through toasts, started activities and the fake
 * server's state.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import torrotor.forum.media.ForumUtils;
import tw.torrotor.torrotor.R;

/** Favourite, report and reply on the thread screen, opened from the app's start by a thread link. */
public class ThreadActionsTest extends ForumTestBase {
    /**
     * Set by openThread and read by tap and report.
     */
    private ViewthreadActivity thread;
    private ListView posts;

    private void openThread(String tid, int rows) {
        MainActivity main = startApp();
        ForumUtils.openUrl(main, "forum.php?mod=viewthread&tid=" + tid);
        // The activity is built from the intent that openUrl started, as the app would receive it.
        thread = Robolectric.buildActivity(ViewthreadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        posts = thread.findViewById(R.id.postlist);
        // Both counts must match because tap uses getChildAt, which needs the row views laid out,
        // not only the adapter filled.
        waitFor("the posts", () -> posts.getAdapter().getCount() == rows && posts.getChildCount() == rows);
    }

    private void tap(int row, int id) {
        // getChildAt counts the list's laid-out children, so the row number is a visible position.
        posts.getChildAt(row).findViewById(id).performClick();
    }

    private JSONObject user(int uid) throws Exception {
        // Looks users up by position, so uid n is taken to be at index n - 1 of the server's users
        // array.
        return server.state().getJSONArray("users").getJSONObject(uid - 1);
    }

    @Test
    public void favouriteAddsTheThreadToTheUsersFavourites() throws Exception {
        logIn("alice", "alice123");
        openThread("103", 3);
        View track = posts.getChildAt(0).findViewById(R.id.txtTrack);
        track.performClick();
        // The button is disabled while the request is in flight and is enabled again once "ok" is
        // shown.
        assertFalse(track.isEnabled());
        waitFor("ok", () -> "ok".equals(ShadowToast.getTextOfLatestToast()) && track.isEnabled());
        // The server stores favourites as an array of thread ids.
        assertEquals("[103]", user(1).getJSONArray("favourites").toString());
    }

    private void report(int row, String reason) {
        // Opens the row's overflow menu and calls its listener with the report item directly, as a
        // menu tap would.
        tap(row, R.id.downArrow);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.report));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so a local refusal toast is already visible
        // when report returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportSendsTheReasonAndRefusesAnEmptyOne() throws Exception {
        logIn("dave", "dave123");
        openThread("103", 3);
        report(1, "");
        // An empty reason is refused before anything is sent.
        assertEquals(thread.getString(R.string.report_reason_missing), ShadowToast.getTextOfLatestToast());
        report(1, "Off topic");
        waitFor("report_succeed", () -> thread.getString(R.string.report_succeed).equals(ShadowToast.getTextOfLatestToast()));
        // the empty reason never reached the server, which would have refused it with its own text
        assertFalse(ShadowToast.showedToast("Please enter the reason of your report."));
        JSONObject sent = server.state().getJSONArray("reports").getJSONObject(0);
        // Exactly one report, so the empty attempt added nothing.
        assertEquals(1, server.state().getJSONArray("reports").length());
        assertEquals("Off topic", sent.getString("message"));
        assertEquals("103", sent.getString("tid"));
        // Dave is uid 4 in the server's data.
        assertEquals(4, sent.getInt("uid"));
    }

    @Test
    public void reportShowsTheServersRefusalWhenLoggedOut() throws Exception {
        openThread("103", 3);
        report(2, "Spam");
        waitFor("the refusal", () -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast()));
        // The server refused a guest's report and stored nothing.
        assertEquals(0, server.state().getJSONArray("reports").length());
    }

    @Test
    public void replyIsPostedAndTheThreadReloadsWithIt() throws Exception {
        logIn("alice", "alice123");
        openThread("103", 3);
        tap(2, R.id.txtReply_2);
        ShadowActivity.IntentForResult started = shadowOf(thread).getNextStartedActivityForResult();
        // The reply screen is started for a result with request code 12345.
        assertEquals(12345, started.requestCode);
        NewreplyActivity reply = Robolectric.buildActivity(NewreplyActivity.class, started.intent).setup().get();
        EditText editor = reply.findViewById(R.id.editor_message);
        // Whitespace alone counts as empty content.
        editor.setText("  ");
        reply.findViewById(R.id.cmdSend).performClick();
        assertEquals(thread.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
        editor.setText("See you there");
        reply.findViewById(R.id.cmdSend).performClick();
        waitFor("the reply screen to close", reply::isFinishing);
        // A successful send ends the reply screen with result code 1234; handing that result to
        // the thread screen makes it reload.
        assertEquals(1234, shadowOf(reply).getResultCode());
        shadowOf(thread).receiveResult(started.intent, 1234, null);
        waitFor("the reloaded thread", () -> posts.getAdapter().getCount() == 4);
        assertTrue(posts.getAdapter().getItem(3).toString().contains("See you there"));
        // The third thread in the server's state, tid 103, now holds four posts.
        assertEquals(4, server.state().getJSONArray("threads").getJSONObject(2).getJSONArray("posts").length());
    }

    @Test
    public void replyWhenLoggedOutShowsTheLoginPopup() {
        openThread("103", 3);
        tap(0, R.id.txtReply);
        // A guest starts no reply screen and gets the not-logged-in dialog instead.
        assertNull(shadowOf(thread).getNextStartedActivity());
        assertEquals(thread.getString(R.string.notlogged), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
