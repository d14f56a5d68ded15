/*
 * Robolectric tests that start MainActivity against the test server held by ForumTestBase and use
 * the app the way a user does. They tap the forum index, scroll and page the thread list, switch
 * to a subforum, open an empty forum, and use the hot and new lists. Each step waits for a visible
 * condition before it asserts, because loads run on background tasks. Some tests first change the
 * server's JSON state, for example by moving a forum, adding threads or closing the board. That
 * lets them check paging, the end of the list and how server errors are shown.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tw.torrotor.torrotor.R;

public class BrowseTest extends ForumTestBase {

    /** Opens forum (group, child) of the index as a tap does; returns the thread list. */
    private static ListView openForum(MainActivity activity, int group, int child) {
        ExpandableListView index = activity.findViewById(R.id.expandableListView);
        waitFor("forum index", () -> index.getExpandableListAdapter() != null && index.getChildCount() > 0);
        // The flat position counts the group header rows as well as the forum rows, so a (group,
        // child) pair has to be converted before it can be tapped.
        int flat = index.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt takes an index among the rows now on screen, so the first visible position is
        // subtracted. The child index is passed as the item id.
        index.performItemClick(index.getChildAt(flat - index.getFirstVisiblePosition()), flat, child);
        ForumFragment forum = (ForumFragment) activity.currentFragment();
        // The tap moves the pager to page 1, and the thread page is built again there. The test
        // waits for both before it looks up threadList.
        waitFor("thread list page", () -> forum.getViewPager().getCurrentItem() == 1
                && activity.findViewById(R.id.threadList) != null);
        // Runs the main-thread work that is still queued, so the returned list already has its
        // adapter set up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.threadList);
    }

    @Test
    public void indexListsCategoriesAndATapOpensTheThreadList() throws Exception {
        MainActivity activity = startApp();
        ExpandableListView index = activity.findViewById(R.id.expandableListView);
        waitFor("forum index", () -> index.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = index.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        View group = adapter.getGroupView(0, true, null, index);
        assertEquals("Community", text(group, R.id.lblListHeader));
        assertEquals(2, adapter.getChildrenCount(0));
        View forum = adapter.getChildView(0, 0, false, null, index);
        assertEquals("General Discussion", text(forum, R.id.lblListItem));
        // The forum at (0, 0) has fid 2, and its row shows the server's today-posts count for that
        // fid.
        assertEquals(String.valueOf(server.todayPosts(2)), text(forum, R.id.lblListTodayPosts));
        assertEquals("Support", text(adapter.getChildView(1, 1, true, null, index), R.id.lblListItem));

        ListView threads = openForum(activity, 0, 0);
        waitFor("threads of fid 2", () -> threads.getAdapter().getCount() == 3);
        assertEquals("General Discussion", activity.getTitle().toString());
        View row = threads.getAdapter().getView(0, null, threads);
        assertEquals("Welcome to the forum", text(row, R.id.subject));
        assertEquals("alice", text(row, R.id.author));
        assertEquals("35", text(row, R.id.replies));
        // The dateline is shown as year-month-day hours:minutes.
        assertTrue(text(row, R.id._dateline).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        threads.performItemClick(row, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewthreadActivity.class.getName(), opened.getComponent().getClassName());
        // The tid reaches ViewthreadActivity as a String extra, not as an int.
        assertEquals("101", opened.getStringExtra("tid"));
    }

    /** Scrolls the thread list to its last row and lets the page load that this starts run. */
    private static void scrollToTheEnd(ListView threads) {
        // Selecting the last row puts the end of the list in view, and that is what starts the
        // next page load.
        threads.setSelection(threads.getAdapter().getCount() - 1);
        idleFor(500);
    }

    @Test
    public void scrollingLoadsEachPageOnceStopsAtTheEndAndAPickedSubforumPagesFromItsStart() throws Exception {
        // Introductions becomes a subforum of the Marketplace (40 threads, 3 pages) and gets 20 more threads: 22
        JSONArray forums = server.state().getJSONArray("forums"), all = server.state().getJSONArray("threads");
        // Setting fup to 3 makes fid 21 a subforum of fid 3.
        for (int i = 0; i < forums.length(); i++) {
            if (forums.getJSONObject(i).getInt("fid") == 21) {
                forums.getJSONObject(i).put("fup", 3);
            }
        }
        // The first 20 threads are copied with tids 900 to 919 and fid 21. Together with its own 2
        // threads, fid 21 then has 22.
        for (int i = 0; i < 20; i++) {
            all.put(new JSONObject(all.getJSONObject(i).toString()).put("tid", 900 + i).put("fid", 21));
        }
        // Every AsyncTask the app starts is counted and run on its own thread. This shows whether
        // any page gets loaded more than once.
        AtomicInteger pageLoads = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pageLoads.incrementAndGet();
            new Thread(task).start();
        });
        MainActivity activity = startApp();
        ListView threads = openForum(activity, 0, 1);
        // A page holds 15 threads, so fid 3's 40 threads take 3 pages: 15, 15 and 10.
        waitFor("first page", () -> threads.getAdapter().getCount() == 15);
        // scrolled down a little: the last visible row comes within 10 rows of the end
        threads.setSelection(3);
        waitFor("all 40 threads of fid 3", () -> threads.getAdapter().getCount() >= 40);
        scrollToTheEnd(threads);
        // If a second of idling after the end starts no new task, the list has stopped asking for
        // pages once all 40 are there.
        int atTheEnd = pageLoads.get();
        idleFor(1000);
        assertEquals(atTheEnd, pageLoads.get());
        assertEquals(View.GONE, activity.findViewById(R.id.forum_progress).getVisibility());
        Adapter adapter = threads.getAdapter();
        java.util.Set<Object> tids = new java.util.HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            tids.add(((java.util.Map<?, ?>) adapter.getItem(i)).get("tid"));
        }
        assertEquals(40, adapter.getCount());
        // 40 different tids in 40 rows means that no page was added twice.
        assertEquals(40, tids.size());

        View button = activity.findViewById(R.id.cmdSubforums);
        // The button is shown because fid 3 now has a subforum.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The adapter is swapped for a subforum list with one row, rather than a thread list.
        waitFor("subforum list", () -> threads.getAdapter() != null && threads.getAdapter().getCount() == 1
                && !(threads.getAdapter() instanceof torrotor.forum.adapters.ThreadListAdapter));
        View sub = threads.getAdapter().getView(0, null, threads);
        assertEquals("Introductions", text(sub, R.id.lblListItem));
        threads.performItemClick(sub, 0, 0);
        // The subforum starts again from page 1 with 15 rows, instead of carrying on from fid 3's
        // page count.
        waitFor("first page of fid 21", () -> threads.getAdapter() instanceof torrotor.forum.adapters.ThreadListAdapter
                && threads.getAdapter().getCount() == 15);
        assertEquals("Introductions", activity.getTitle().toString());
        threads.setSelection(3);
        // 22 = the 2 original threads + the 20 added copies. Paging stops there.
        waitFor("all 22 threads of fid 21", () -> threads.getAdapter().getCount() == 22);
    }

    @Test
    public void forumWithoutThreadsShowsNoDataAndHasNoSubforums() {
        MainActivity activity = startApp();
        openForum(activity, 1, 0);
        View noData = activity.findViewById(R.id.noDataImgView);
        // The hidden progress bar and the visible list together show that the load has finished.
        waitFor("announcements loaded", () -> activity.findViewById(R.id.forum_progress).getVisibility() == View.GONE
                && activity.findViewById(R.id.threadList).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cmdSubforums).getVisibility());
        // The button is hidden, but a click on it still gives the no_subforums toast.
        activity.findViewById(R.id.cmdSubforums).performClick();
        waitFor("no_subforums toast", () -> activity.getString(R.string.no_subforums).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void hotAndNewThreadsListAndOpenThreads() {
        MainActivity activity = startApp();
        for (int button : new int[]{R.id.cmdHot, R.id.cmdNew}) {
            // the downloaded rows reach the adapter on the UI thread only
            untilPostToUiThread(() -> activity.findViewById(button).performClick());
            ListView list = activity.findViewById(R.id.contentList);
            // Right after the click the adapter is still empty, because the rows arrive later.
            assertEquals(0, list.getAdapter().getCount());
            waitFor("rows", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
            View row = list.getAdapter().getView(0, null, list);
            if (button == R.id.cmdHot) {
                // most replies first
                assertEquals("Welcome to the forum", text(row, R.id.subject));
                assertEquals("35", text(row, R.id.replies));
                // The hot list has 10 rows and the new list has 20.
                assertEquals(10, list.getAdapter().getCount());
            } else {
                // newest first: 301 was started 900 s ago
                assertEquals("Secret deals list", text(row, R.id.subject));
                assertEquals("bob", text(row, R.id.author));
                assertEquals(20, list.getAdapter().getCount());
            }
            assertTrue(text(row, R.id._dateline).matches("\\d{4}-\\d\\d-\\d\\d.*"));
            list.performItemClick(row, 0, 0);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(ViewthreadActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(button == R.id.cmdHot ? "101" : "301", opened.getStringExtra("tid"));
        }
    }

    @Test
    public void hotAndNewThreadsShowTheServersError() throws Exception {
        // With bbclosed set, the server answers with its maintenance message instead of data.
        server.state().getJSONObject("settings").put("bbclosed", "1");
        MainActivity activity = startApp();
        String closed = "The forum is closed for maintenance.";
        waitFor("closed index", () -> closed.equals(ShadowToast.getTextOfLatestToast()));
        for (int button : new int[]{R.id.cmdHot, R.id.cmdNew}) {
            // The toast is cleared so the wait sees this button's toast and not the one left from
            // the index.
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            waitFor("closed message", () -> closed.equals(ShadowToast.getTextOfLatestToast()));
        }
        // The no-data image stays visible on the last screen because no rows arrived.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataImg).getVisibility());
    }
}
