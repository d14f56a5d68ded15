/*
 * Shows the notices stored in the local notice table as a list, newest first. A dialog lets the
 * user mark a notice as read, which deletes its row and reloads. onCreate stores the activity, and
 * onCreateView inflates rootView and runs the first reloadNotices. On later calls, reloadNotices
 * swaps a fresh cursor into the one adapter and refreshes the list, empty message and progress
 * bar. onStop closes the database helper and onDestroy releases the adapter's cursor.
 */
package torrotor.forum.privatemsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.markup.ApiDatabaseHelper;
import torrotor.forum.net.AvatarLoader;
import tw.torrotor.torrotor.R;

/**
 * 从数据库加载通知，点击条目可标记为已读
 */
public class NoticeCursorFragment extends Fragment {
	/**
	 * Created lazily by the first reloadNotices call and kept afterwards; onStop closes it but
	 * leaves the field set, so later reloads reuse this helper.
	 */
	private ApiDatabaseHelper dbHelper = null;
	/**
	 * Built once; every later reload only swaps its cursor.
	 */
	private CursorAdapter adapter = null;
	/**
	 * Set in onCreate; reloadNotices needs it to build dbHelper, to find views when rootView is
	 * null, and as the dialog's context.
	 */
	private Activity activity;
	/**
	 * Assigned in onCreateView before the first reload; while null, views are looked up in the
	 * activity instead.
	 */
	private View rootView;

	public NoticeCursorFragment() {
		// Required empty public constructor
	}

	public CursorAdapter getAdapter() {
		return adapter;
	}

	public ApiDatabaseHelper getDbHelper() {
		return dbHelper;
	}

	public void reloadNotices() {
		if (dbHelper == null) {
			dbHelper = new ApiDatabaseHelper(activity);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Aliasing id as _id supplies the _id column that CursorAdapter requires, while * still
		// returns id, which the delete step reads. Ordering by dateline descending puts the newest
		// notice at position 0.
		Cursor c = db.rawQuery(
				"SELECT id as _id, * FROM notice ORDER BY dateline DESC", null);
		if (adapter == null) {
			// The true flag requeries only on the cursor's change notices, which a delete does not
			// send, so marking a notice read reloads the list itself.
			adapter = new CursorAdapter(activity, c, true) {

				@Override
				public void bindView(View view,
									 Context context, Cursor cursor) {
					ImageView imageView = view.findViewById(R.id.profile_pic_main);
					AvatarLoader.showAvatar(
							(Activity) context, imageView,
							String.valueOf(cursor.getString(cursor.
									getColumnIndexOrThrow("authorid"))));

					TextView textView = view
							.findViewById(R.id.message_area);
					ForumUtils.renderClickableHtml(
							context, textView,
							cursor.getString(cursor.getColumnIndexOrThrow("message")));
					textView = view
							.findViewById(R.id.author);
					textView.setText(cursor.getString(cursor.getColumnIndexOrThrow("author")));
					textView = view
							.findViewById(R.id._dateline);
					textView.setText(ForumUtils
							.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("dateline"))));
				}

				@Override
				public View newView(Context context, Cursor cursor,
									ViewGroup parent) {
					LayoutInflater inflater = LayoutInflater.from(context);
					View view = inflater.inflate(
							R.layout.listview_noti_item, parent,
							false);
					return view;
				}
			};
		} else {
			// changeCursor closes the previous cursor, so after each reload only the newest
			// query's cursor stays open.
			adapter.changeCursor(c);
			adapter.notifyDataSetChanged();
		}

		ListView listView;
		TextView txtMsg;

		// Without an activity nothing is bound, though the query has already run and its cursor is
		// held by the adapter.
		if (activity != null) {
			if (rootView != null) {
				listView = rootView
						.findViewById(R.id.contentList);
			} else {
				listView = activity
						.findViewById(R.id.contentList);
			}

			if (rootView != null) {
				txtMsg = rootView.findViewById(R.id.txtMsg);
			} else {
				txtMsg = activity.findViewById(R.id.txtMsg);
			}
			if (listView != null) {
				listView.setAdapter(adapter);
				// make ListView reload
				listView.invalidateViews();
				// Set again on every reload; each call replaces the previous listener.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											final int position, long id) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setCancelable(true).setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Cursor cCurrent = adapter.getCursor();
										// position was captured at click time. If the current
										// cursor now has fewer rows, moveToPosition returns false
										// and nothing is deleted, but the list still reloads.
										if (cCurrent.moveToPosition(position)) {
											// Deletes by the raw id column, the same value exposed
											// to the adapter as _id.
											dbHelper.deleteNotice(cCurrent
													.getString(cCurrent.getColumnIndexOrThrow("id")));
										}
										reloadNotices();
									}
								}).setMessage(R.string.mark_as_read);
						builder.create().show();
					}

				});
				// show or hide the "empty view"
				if (c.getCount() > 0) {
					listView.setVisibility(View.VISIBLE);
					if (txtMsg != null)
						txtMsg.setVisibility(View.GONE);
				} else {
					// Taken when the query returns zero rows, for example after the last notice
					// has been marked read.
					listView.setVisibility(View.GONE);
					if (txtMsg != null)
						txtMsg.setVisibility(View.VISIBLE);
				}
				// The progress bar is hidden only on the path where the list view was found.
				ProgressBar progressBar;
				if (rootView != null) {
					progressBar = rootView.findViewById(R.id.progressBar2);
				} else {
					progressBar = activity.findViewById(R.id.progressBar2);
				}
				if (progressBar != null)
					progressBar.setVisibility(View.GONE); // Hides the
															// progress
															// bar
			}
		}
		db.close();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The helper reference is kept, so the next reloadNotices reuses it instead of
		// constructing another.
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// changeCursor closes the adapter's last cursor.
			adapter.changeCursor(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored here because onCreate runs before onCreateView, whose reloadNotices call needs
		// the activity.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_noti_unfragment,
				container, false);
		// rootView is already assigned, so this first reload finds the list inside the freshly
		// inflated layout, which is not yet attached to the activity.
		reloadNotices();
		return rootView;
	}

}
