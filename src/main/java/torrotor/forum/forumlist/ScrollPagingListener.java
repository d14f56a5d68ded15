package torrotor.forum.forumlist;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;

class ScrollPagingListener implements AbsListView.OnScrollListener
{
	final View view;
	final ForumThreadFragment owner;

	ScrollPagingListener(ForumThreadFragment owner, View view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Paging runs only in thread mode.
		if (this.owner.showingSubforums) return;
		int stop = firstVisibleItem + visibleItemCount;
		owner.currentScrollStop = stop;
		// Pages are taken as 15 rows; thisPage counts the pages loaded, a partly filled one too. With
		// 45 rows, thisPage is 3, pageCount becomes 5 and page 4 is requested.
		int thisPage = (totalItemCount + 14) / 15;
		if (stop >= totalItemCount - 10 && totalItemCount > 0) {
			// Do pagination.. i.e. fetch new data
			if (!owner.loadingPage) {
				// Set here and cleared in loadThreads, so only one page load runs at a time.
				owner.loadingPage = true;
				owner.pageCount = thisPage + 2;
				new PageLoadTask(this, thisPage).execute();
			}
		}
	}

	class PageLoadTask extends AsyncTask<Void, Void, Void> {
		final int page;
		final ScrollPagingListener scrollListener;
		PageLoadTask(ScrollPagingListener scrollListener, int page) {
			super();
			this.scrollListener = scrollListener;
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... params) {
			owner.loadThreads(scrollListener.view, owner.forumId, this.page + 1, true);
			return null;
		}
	}
}
