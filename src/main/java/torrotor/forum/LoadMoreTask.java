/*
 * Runs in the background when the scroll listener fires, setting the thread view's target page and
 * asking it to load the page after the last one loaded.
 */
package torrotor.forum;

import android.os.AsyncTask;

class LoadMoreTask extends AsyncTask<Void, Void, Void> {
    final ScrollListener scrollListener;

    LoadMoreTask(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The target is two pages past currentPage, capped at maxPage: currentPage 3 with maxPage
        // 4 gives 4.
        scrollListener.activity.targetPage = scrollListener.activity.currentPage + 2 > scrollListener.activity.maxPage ? scrollListener.activity.maxPage : (scrollListener.activity.currentPage + 2);
        scrollListener.activity.loadPosts(Integer.valueOf(scrollListener.tid), scrollListener.activity.loadedPage + 1, true);

        return null;
    }
}
