/*
 * Tests the chat screen and its local data against the in-process forum server that ForumTestBase
 * resets before each test. Most tests start MainActivity, sometimes after logIn, and open the chat
 * through openChat, which waits until the first fetch fills the list. They then click views and
 * run the main looper with waitFor or runTimers, because the app fetches on its own threads and
 * posts results back. Outcomes are checked against the views, toasts, dialogs, files under the
 * app's files directory, server.state() and server.log(). Three tests work on ApiDatabaseHelper or
 * SmileyLoader directly, including a race between two helpers opening one new database.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torrotor.forum.markup.ApiDatabaseHelper;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.SmileyLoader;
import tw.torrotor.torrotor.R;

public class ChatTest extends ForumTestBase {

    /** Starts the app and taps the chat button; returns the message list once the first fetch shows. */
    private ListView openChat(MainActivity activity, int messages) {
        // The click does not build the screen at once; waitFor keeps running the main looper until
        // chat_msg exists, and findViewById returns null before that.
        activity.findViewById(R.id.cmdChat).performClick();
        waitFor("the chat screen", () -> activity.findViewById(R.id.chat_msg) != null);
        ListView list = activity.findViewById(R.id.chat_msg);
        // The count must match exactly, so a later wait for seven passes only once one more row is
        // added, and not while the first fetch is still filling the list.
        waitForCount(list, messages);
        return list;
    }

    private static void waitForCount(ListView list, int messages) {
        // The adapter is checked for null first because the list has no adapter until the first
        // response arrives.
        waitFor(messages + " chat messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == messages);
    }

    /** Runs the chat screen's timers forward by the given seconds. */
    private static void runTimers(int seconds) {
        // idleFor moves the main looper's clock and runs the delayed posts that fall due in that
        // span. The fetches those posts start still run on real threads, which is why the callers
        // wait for the count afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadShowsTheMessagesAndTheRefreshAddsOnlyNewerOnes() throws Exception {
        MainActivity activity = startApp();
        // The seeded chat has six messages, as the server-side check in the send test also shows.
        ListView list = openChat(activity, 6);
        assertEquals("Guest", text(row(list, 1), R.id.Itemname));
        assertEquals("Hello from a guest", text(row(list, 1), R.id.message_area));
        assertEquals("bob", text(row(list, 4), R.id.Itemname));
        assertEquals("2\u00a0min ago", text(row(list, 5), R.id._dateline));

        // The message is added on the server and not through the app. The row later shows carol as
        // the author, so uid 3 is carol on the server, as in LoginTest.
        server.chatPost(3, "Hi from carol");
        // The app only learns of the new message from its timed refresh. The test relies on that
        // refresh falling within these eight seconds of looper time.
        runTimers(8);
        // The list goes from six rows to seven, not twelve or thirteen, so the refresh appends
        // only messages newer than those already shown.
        waitForCount(list, 7);
        assertEquals("carol", text(row(list, 6), R.id.Itemname));
        assertEquals("Hi from carol", text(row(list, 6), R.id.message_area));
    }

    @Test
    public void sendPostsTheMessageAndRefusesEmptyOnes() throws Exception {
        // The session is made before the app starts, so the chat screen opens already logged in.
        logIn("alice", "alice123");
        MainActivity activity = startApp();
        ListView list = openChat(activity, 6);
        EditText editor = activity.findViewById(R.id.editor_message);

        // Both the empty text and the text of spaces are refused on the device. The toast is
        // checked right after the click with no wait, so the check happens before any request.
        for (String blank : new String[]{"", "   "}) {
            editor.setText(blank);
            activity.findViewById(R.id.cmdSend).performClick();
            assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        }
        // The server still holds six messages, so neither blank text was posted.
        assertEquals(6, server.state().getJSONArray("chat").length());

        editor.setText("Hello chat");
        activity.findViewById(R.id.cmdSend).performClick();
        // The editor is emptied only after a successful post, so this wait marks the end of the
        // send.
        waitFor("the editor to clear", () -> editor.getText().length() == 0);
        JSONArray chat = server.state().getJSONArray("chat");
        assertEquals("Hello chat", chat.getJSONObject(chat.length() - 1).getString("message"));
        // The sent message appears in the list only through the next timed refresh, not straight
        // after sending.
        runTimers(8);
        waitForCount(list, 7);
        assertEquals("Hello chat", text(row(list, 6), R.id.message_area));
    }

    @Test
    public void smiliesLoadTheTypesThenATappedTypesSmiliesGoIntoTheEditor() throws Exception {
        MainActivity activity = startApp();
        openChat(activity, 6);
        activity.findViewById(R.id.cmdSmilies).performClick();
        // The smiley panel shows at once on the click, with no wait.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_sublayer).getVisibility());

        // The strip, the first child of icon_widget_area, holds one tile per smiley type. Two
        // tiles, with an image on the second, mean both the type list and the sample images have
        // downloaded.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.icon_widget_area)).getChildAt(0);
        waitFor("the smiley types", () -> strip.getChildCount() == 2
                && ((ImageView) strip.getChildAt(1).findViewById(android.R.id.icon)).getDrawable() != null);
        // Images are stored under files/smilies, in one folder per type.
        File files = new File(activity.getFilesDir(), "smilies");
        assertTrue(new File(files, "default/smile.gif").length() > 0);
        assertTrue(new File(files, "monkey/01.gif").length() > 0);

        // Tapping a type whose smilies are not yet stored asks before downloading, and the
        // positive button starts the download.
        strip.getChildAt(0).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_download_wifi), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView grid = activity.findViewById(R.id.icon_area);
        // Three smilies fill the grid. sad.gif is not among the type samples, so its file shows
        // that the whole set of the type was fetched.
        waitFor("the smilies of the type", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertTrue(new File(files, "default/sad.gif").length() > 0);

        Adapter smilies = grid.getAdapter();
        // Row 1 is built straight from the adapter, so its image can be checked without laying out
        // the grid.
        View smiley = smilies.getView(1, null, grid);
        assertNotNull(((ImageView) smiley.findViewById(R.id.smiley_view)).getDrawable());
        EditText editor = activity.findViewById(R.id.editor_message);
        editor.setText("Nice ");
        // Tapping smiley 1 puts its code, :D, after the text already in the editor.
        grid.performItemClick(smiley, 1, smilies.getItemId(1));
        assertEquals("Nice :D", editor.getText().toString());
    }

    @Test
    public void loggedOutTheServersRefusalShowsAndUploadAsksForLogin() {
        // No logIn is done here, so the app has no session and the server refuses the post.
        MainActivity activity = startApp();
        openChat(activity, 6);
        EditText editor = activity.findViewById(R.id.editor_message);
        editor.setText("Hello chat");
        activity.findViewById(R.id.cmdSend).performClick();
        waitFor("the refusal", () -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused text stays in the editor, so nothing typed is lost.
        assertEquals("Hello chat", editor.getText().toString());

        // Without a session, the upload button shows a popup with a login button instead of the
        // file chooser.
        activity.findViewById(R.id.cmdUpload).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.cmdLogin));
    }

    @Test
    public void uploadSendsThePickedFileAndShowsTheRefusal() throws Exception {
        // Robolectric's external storage directory is filled with one image copied from the
        // server's data and one text file.
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.copy(new File("stubs/forum-server/data/smiley/default/smile.gif").toPath(), new File(storage, "a.gif").toPath());
        Files.write(new File(storage, "b.txt").toPath(), "not an image".getBytes());
        logIn("alice", "alice123");
        MainActivity activity = startApp();
        openChat(activity, 6);

        activity.findViewById(R.id.cmdUpload).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists the files found in that directory by name.
        assertEquals("[a.gif, b.txt]", Arrays.toString(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(0);
        waitFor("the upload", () -> "Upload finished".equals(ShadowToast.getTextOfLatestToast()));
        // The log text is also passed as the assertion message, so a failure shows what the server
        // recorded.
        assertTrue(server.log().toString(), server.log().toString().contains("upload of a.gif (116 bytes) by alice"));

        activity.findViewById(R.id.cmdUpload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The server refuses the text file, and the app shows its general network error text
        // rather than the server's reply.
        waitFor("the refusal", () -> "Network connection error, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNoticeIsSavedOnceAsItCameAndAnUpgradeBuildsTheTablesAgain() {
        ApiDatabaseHelper helper = new ApiDatabaseHelper(RuntimeEnvironment.getApplication());
        // saveNotice returns the id as an int. "007" gives 7 as well, so the second call meets the
        // stored notice.
        assertEquals(7, helper.saveNotice("7", "bob", "100", "2", "<a href=\"home.php\">bob</a>"));
        assertEquals(7, helper.saveNotice("007", "carol", "200", "3", "other"));
        Cursor notices = helper.getReadableDatabase().rawQuery("SELECT author, message FROM notice", null);
        // Only one row exists and it still holds bob's values, so the duplicate neither adds a row
        // nor overwrites the first one.
        assertEquals(1, notices.getCount());
        notices.moveToFirst();
        assertEquals("bob", notices.getString(0));
        assertEquals("<a href=\"home.php\">bob</a>", notices.getString(1));
        // an install whose database version is raised drops and makes every table again
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        // The count query runs without error and finds zero rows, so the smilies table exists
        // again but is empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "smilies"));
    }

    @Test
    public void helpersOpeningANewDatabaseAtOnceCreateTheTablesOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The database file is deleted first so both helpers find a new database with no tables.
        app.deleteDatabase("android_api");
        // another connection's transaction holds back the creating one, so that without a shared
        // lock both helpers read version 0 before either has made the tables
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("android_api"), null);
        other.beginTransactionNonExclusive();
        // One latch releases both threads together, so they race to open the database.
        CountDownLatch start = new CountDownLatch(1);
        // Failures are added from the worker threads and read on the test thread, hence the
        // copy-on-write list.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each thread has its own helper, so nothing inside one helper instance can keep
            // creation to a single time.
            ApiDatabaseHelper helper = new ApiDatabaseHelper(app);
            threads.add(new Thread(() -> {
                try {
                    start.await();
                    // Opening a new database runs table creation. An exception from either thread,
                    // such as making a table that already exists, ends up in failures.
                    helper.getWritableDatabase().close();
                } catch (Throwable e) {
                    failures.add(e);
                }
            }));
        }
        threads.forEach(Thread::start);
        start.countDown();
        // The pause gives both threads time to reach the open and stall behind the other
        // connection's transaction.
        Thread.sleep(300);
        other.endTransaction();
        other.close();
        for (Thread thread : threads) thread.join();
        // Comparing with an empty list makes a failure print the exceptions that were caught.
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void smiliesAreUpdatedNotDoubledAndStartDownloadUsesTheStoredSetOrAsks() {
        MainActivity activity = startApp();
        SmileyLoader loader = new SmileyLoader(activity, false);
        File monkey = new File(activity.getFilesDir(), "smilies/monkey/01.gif");
        // Starting the app downloads the type samples and fills the smilies table. The monkey
        // sample's file shows that this has finished.
        waitFor("the type samples", () -> monkey.length() > 0);
        // countSmilies counts the stored rows of one type id; type 1 starts with one row.
        assertEquals(1, loader.countSmilies(1));

        ApiDatabaseHelper helper = new ApiDatabaseHelper(activity);
        // Three saves raise the count by one only. The second ":'(" updates the row made by the
        // first, and ":)" updates the row already stored for that code.
        helper.saveSmiley(":'(", "default/cry.gif", "1");
        helper.saveSmiley(":'(", "default/cry2.gif", "1");
        helper.saveSmiley(":)", "default/smile2.gif", "1");
        assertEquals(2, loader.countSmilies(1));
        // The ":)" row now has the image from the later save, so duplicates are updated rather
        // than ignored.
        assertEquals("default/smile2.gif", DatabaseUtils.stringForQuery(helper.getReadableDatabase(), "SELECT image FROM smilies WHERE code = ?", new String[]{":)"}));
        assertEquals(1, loader.countSmilies(2));
        // A type id with no rows counts zero.
        assertEquals(0, loader.countSmilies(9));

        // A one-element array lets the lambda set the flag.
        boolean[] finished = {false};
        loader.setOnFinish(() -> finished[0] = true);
        // With no current type, startDownload does nothing: it shows no dialog and does not
        // finish.
        ForumUtils.currentTypeId = "";
        loader.startDownload();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // For type 2, startDownload asks the download question and does not finish yet.
        ForumUtils.currentTypeId = "2";
        loader.startDownload();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_download_wifi), shadowOf(question).getMessage().toString());
        assertFalse(finished[0]);
        ForumUtils.currentTypeId = "1";
        // For type 1, the stored set is used: onFinish runs at once and no new dialog is made, as
        // the check on the dialog's identity shows.
        loader.startDownload();
        assertTrue(finished[0]);
        assertTrue(question == ShadowAlertDialog.getLatestAlertDialog());

        // a failed smiley list closes the progress dialog again
        server.state().remove("smileytypes");
        // Removing the smiley types from the server's state makes the download that this button
        // starts fail.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle pass shows the progress dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        waitFor("the progress dialog to close", () -> !progress.isShowing());
    }
}
