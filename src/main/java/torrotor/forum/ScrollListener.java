/*
 * Scroll callback for the thread view that starts loading further pages as the reader nears the
 * end of the post list. It reads and sets the activity's page counters and loading flag directly.
 */
package torrotor.forum;

import android.widget.AbsListView;

/**
 * Implementation of {@link AbsListView.OnScrollListener} used by {@link ViewthreadActivity}
 * @see ViewthreadActivity
 */
class ScrollListener implements AbsListView.OnScrollListener {
    final ViewthreadActivity activity;
    final String tid;

    ScrollListener(final ViewthreadActivity activity, final String tid) {
        this.activity = activity;
        this.tid = tid;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        activity.lastVisibleIndex = firstVisibleItem + visibleItemCount;
        // With 100 rows, first visible 65 and 6 visible, the index 71 is at least 70, so a load
        // fires; an empty list never triggers one.
        if (activity.lastVisibleIndex >= totalItemCount - 30 && totalItemCount > 0) {
            if (!activity.loading && activity.maxPage > activity.currentPage) {
                // Set before the task runs so later scroll events cannot queue a second load while
                // a page is in flight.
                activity.loading = true;
                new LoadMoreTask(this).execute();
            }
        }
    }
}
