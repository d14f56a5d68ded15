package torrotor.forum;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;

import tw.torrotor.torrotor.R;

/**
 * Not a test: the host's part of the README's start command. It starts the stand-in forum server
 * (through ForumTestBase), launches MainActivity under Robolectric and prints what the first screen
 * shows: the title and the rows of the forum index.
 */
public class Launch extends ForumTestBase {
    @Test
    public void launch() {
        MainActivity activity = startApp();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        waitFor("the forum index", () -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println(text(adapter.getGroupView(g, true, null, list), R.id.lblListHeader));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                System.out.println("    " + text(row, R.id.lblListItem) + "  (today: " + text(row, R.id.lblListTodayPosts) + ")");
            }
        }
    }
}
