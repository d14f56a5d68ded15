/*
 * Drives the notifications screen and its three tabs: unread notices read from the local database,
 * read notices fetched from the server, and private-message conversations. The static helpers open
 * the screen through its toolbar button and switch tab, find a tab's child fragment by tag,
 * collect the author column of a list, and confirm the mark-read dialog. They also count rows of
 * the local notice table, register a fake launcher for badge broadcasts and collect the badge
 * counts sent. `acceptBadges` must run before anything sends a badge, or no badge count is
 * recorded. The services tests reuse these helpers.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import torrotor.forum.markup.ApiDatabaseHelper;
import torrotor.forum.net.UserSession;
import torrotor.forum.privatemsg.NoticeCursorFragment;
import torrotor.forum.privatemsg.PrivateMessageFragment;
import tw.torrotor.torrotor.R;

public class NotificationsTest extends ForumTestBase {

    @Test
    public void unreadTabShowsStoredNoticesNewestFirstAndConfirmedTapMarksThemRead() {
        // The launcher is registered first so that the badge updates sent by marking notices read
        // are recorded.
        acceptBadges();
        ApiDatabaseHelper db = new ApiDatabaseHelper(RuntimeEnvironment.getApplication());
        // Dave's dateline is 100 seconds later than bob's, so newest-first ordering puts dave at
        // row 0.
        db.saveNotice("1", "bob", "1700000000", "2", "bob replied to your thread");
        db.saveNotice("2", "dave", "1700000100", "4", "dave added you as a friend");

        NotificationFragment screen = openNotifications(startApp(), 0);
        NoticeCursorFragment unread = (NoticeCursorFragment) tab(screen, "UnreadFragment");
        ListView list = unread.getView().findViewById(R.id.contentList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(List.of("dave", "bob"), authors(list));
        View first = row(list, 0);
        assertEquals("dave added you as a friend", text(first, R.id.message_area));
        // The stored dateline is in seconds; times 1000 gives the milliseconds that `DateFormat`
        // takes, formatted in the device zone.
        assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd", 1700000100000L).toString(), text(first, R.id._dateline));

        // Confirming removes the row both from the list and from the notice table, and sends a
        // badge count of the one notice left.
        markRead(list, 0);
        assertEquals(List.of("bob"), authors(list));
        assertEquals(1, noticeRows());
        assertEquals(List.of(1), badgeCounts());

        // Removing the last notice hides the list, shows the empty message and sends a badge count
        // of 0 after the earlier 1.
        markRead(list, 0);
        assertEquals(0, noticeRows());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, unread.getView().findViewById(R.id.txtMsg).getVisibility());
        assertEquals(List.of(1, 0), badgeCounts());
    }

    @Test
    public void readTabShowsTheServersReadNoticesNewestFirstOrTheEmptyMessage() throws Exception {
        logIn("alice", "alice123");
        MainActivity activity = startApp();
        // the notices reach the adapter on the UI thread only
        NotificationFragment screen = untilPostToUiThread(() -> openNotifications(activity, 1));
        ListView list = tab(screen, "ReadFragment").getView().findViewById(R.id.contentList);
        // Right after opening, the adapter is still empty because the fetch has not delivered yet.
        assertEquals(0, list.getAdapter().getCount());
        waitFor("the read notices", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        // The server returns alice's read notices newest first, so bob (newer) comes before dave.
        assertEquals(List.of("bob", "dave"), authors(list));
        assertTrue(text(row(list, 1), R.id.message_area).contains("dave added you as a friend"));

        // The session is cleared before dave logs in, so the second screen fetches as dave. Dave
        // has no read notices, which leaves the list and spinner hidden and the empty message
        // shown.
        UserSession.clearSession();
        logIn("dave", "dave123");
        View view = tab(openNotifications(startApp(), 1), "ReadFragment").getView();
        waitFor("the empty message", () -> view.findViewById(R.id.txtMsg).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.contentList).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.progressBar2).getVisibility());
    }

    @Test
    public void privateMessagesOpenAConversationSendAReplyAndSwipeBack() throws Exception {
        logIn("alice", "alice123");
        NotificationFragment screen = openNotifications(startApp(), 2);
        View view = tab(screen, "PmFragment").getView();
        ListView list = view.findViewById(R.id.contentList);
        waitFor("the conversations", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        assertEquals(List.of("bob", "dave"), authors(list));
        assertEquals(View.GONE, view.findViewById(R.id.pm_replylayer).getVisibility());

        // Tapping the first conversation (bob's) replaces the list with its three messages and
        // shows the reply bar.
        list.performItemClick(row(list, 0), 0, 0);
        waitFor("the messages of the conversation", () -> list.getAdapter().getCount() == 3
                && view.findViewById(R.id.pm_replylayer).getVisibility() == View.VISIBLE);
        assertEquals("Let me know soon please.", text(row(list, 2), R.id.message_area));

        ((EditText) view.findViewById(R.id.post_editor)).setText("Noon at the station.");
        // Sending appends a fourth row and stores the message as the fourth entry of the first
        // conversation on the server, authored by uid 1, alice.
        view.findViewById(R.id.cmdSend).performClick();
        waitFor("the sent reply", () -> list.getAdapter().getCount() == 4);
        assertEquals("Noon at the station.", text(row(list, 3), R.id.message_area));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pm_sent), ShadowToast.getTextOfLatestToast());
        JSONObject sent = server.state().getJSONArray("pms").getJSONObject(0).getJSONArray("messages").getJSONObject(3);
        assertEquals(1, sent.getInt("authorid"));

        // A left-to-right swipe on the gesture view goes back to the conversation list, hides the
        // reply bar and clears the open conversation id to an empty string.
        swipeLeftToRight(view.findViewById(R.id.pmfragment_gestureview));
        waitFor("the conversation list", () -> list.getAdapter().getCount() == 2
                && view.findViewById(R.id.pm_replylayer).getVisibility() == View.GONE);
        assertEquals("", ((PrivateMessageFragment) tab(screen, "PmFragment")).getPmId());
    }

    @Test
    public void aConversationThatDoesNotLoadHidesTheLoadingDialog() throws Exception {
        logIn("alice", "alice123");
        ListView list = tab(openNotifications(startApp(), 2), "PmFragment").getView().findViewById(R.id.contentList);
        waitFor("the conversations", () -> list.getVisibility() == View.VISIBLE);
        // Closing the forum only after the list has loaded makes the conversation request itself
        // fail. The loading dialog is then checked to appear on the tap and to close once the
        // closed message arrives.
        server.state().getJSONObject("settings").put("bbclosed", "1");
        list.performItemClick(row(list, 0), 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the closed message", () -> "The forum is closed for maintenance.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aConversationOpenedFromANoticeSwipesBackToTheList() throws Exception {
        logIn("alice", "alice123");
        // These extras open the app directly on the notifications screen ("4"), the
        // private-message tab (page 2) and conversation plid "1", without tapping through the
        // list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("onStartFragment", "4").putExtra("onStartPageItem", 2).putExtra("onStartPlid", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View view = tab((NotificationFragment) activity.currentFragment(), "PmFragment").getView();
        ListView list = view.findViewById(R.id.contentList);
        waitFor("conversation 1", () -> list.getAdapter().getCount() == 3);
        swipeLeftToRight(view.findViewById(R.id.pmfragment_gestureview));
        waitFor("the conversation list", () -> list.getAdapter().getCount() == 2
                && view.findViewById(R.id.pm_replylayer).getVisibility() == View.GONE);
    }

    @Test
    public void loggedOutReadAndPrivateMessageTabsShowTheServersText() {
        // Logged out, the read tab's fetch fails with the server's text as a toast. Switching to
        // tab 2 must raise a second toast with the same text, which is why the toast counts are 1
        // then 2.
        NotificationFragment screen = openNotifications(startApp(), 1);
        waitFor("the notice list's error", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
        screen.getTabHost().setCurrentTab(2);
        waitFor("the conversation list's message", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the notifications button, then picks the tab (0 unread, 1 read, 2 private messages). */
    static NotificationFragment openNotifications(MainActivity activity, int tab) {
        activity.findViewById(R.id.cmdNotifications).performClick();
        // Idling the main looper runs the posted fragment transaction, so `currentFragment`
        // returns the notifications screen.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationFragment screen = (NotificationFragment) activity.currentFragment();
        // what a tap on the tab does (Robolectric's TabHost keeps no tab views to tap)
        screen.getTabHost().setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // The assertion catches a tab index that the tab host ignored.
        assertEquals(tab, screen.getTabHost().getCurrentTab());
        return screen;
    }

    static Fragment tab(NotificationFragment screen, String tag) {
        Fragment fragment = screen.getChildFragmentManager().findFragmentByTag(tag);
        // The visibility check makes a lookup of the wrong tab fail with the tag in the message.
        assertTrue(tag + " is shown", fragment.isVisible());
        return fragment;
    }

    static List<String> authors(ListView list) {
        List<String> authors = new ArrayList<>();
        // Reads the author text of every row the adapter holds, in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            authors.add(text(row(list, i), R.id.author));
        }
        return authors;
    }

    static void markRead(ListView list, int position) {
        // The same index is passed as both position and id. The dialog must carry the mark-as-read
        // text before its positive button is pressed, and idling afterwards lets the removal and
        // badge update run.
        list.performItemClick(row(list, position), position, position);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mark_as_read), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int noticeRows() {
        // A new helper on the same database counts the rows of the notice table, so the count
        // reflects what the app committed.
        return (int) android.database.DatabaseUtils.queryNumEntries(
                new ApiDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "notice");
    }

    /** A launcher that takes badge counts, as the badge library looks for one. */
    static void acceptBadges() {
        Application app = RuntimeEnvironment.getApplication();
        // The component name is made up. Only the receiver with an intent filter for the badge
        // action is needed for a query of that action to resolve.
        ComponentName launcher = new ComponentName("home.launcher", "home.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The counts the launcher was sent, oldest first. */
    static List<Integer> badgeCounts() {
        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only broadcasts carrying a `badge_count` extra are kept, oldest first. The -1
            // default is never returned because `hasExtra` is checked first.
            if (intent.hasExtra("badge_count")) counts.add(intent.getIntExtra("badge_count", -1));
        }
        return counts;
    }
}
