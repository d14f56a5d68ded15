/*
 * Fetches the notice list from the forum server and shows it newest first. onCreateView attaches
 * an ArrayAdapter of field maps to the list and calls loadNotices. loadNotices does the HTTP
 * request and JSON parsing on a new thread. It posts every view change back through the host
 * activity's runOnUiThread. The server response leads to one of four outcomes: an error toast, an
 * empty message, a sorted list, or the shared network-error display.
 */
package torrotor.forum.privatemsg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.ForumUrls;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.AvatarLoader;
import torrotor.forum.net.HttpHelper;
import tw.torrotor.torrotor.R;

/**
 * 通知列表
 */
public class NoticeListFragment extends Fragment {
	/**
	 * Assigned in onCreateView; loadNotices does nothing while it is null, and the worker's UI
	 * callbacks change its visibility.
	 */
	ListView listView;

	public NoticeListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_noti_subfragment,
				container, false);
		// Each item is a flat map copied from one JSON notice, read by the keys authorid, note,
		// author and dateline.
		ArrayAdapter<LinkedHashMap<String, Object>> adapter = new ArrayAdapter<LinkedHashMap<String, Object>>(getActivity(),
				R.layout.listview_noti_item) {
			@NonNull
			@Override
			public View getView(final int position,
										   @Nullable View convertView,
										   @NonNull ViewGroup parent) {
				LayoutInflater layoutInflater = (LayoutInflater) this
						.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Each call inflates a new row; convertView is overwritten rather than recycled.
				convertView = layoutInflater.inflate(R.layout.listview_noti_item,
						null);
				LinkedHashMap<String, Object> currentItem = getItem(position);
				ImageView view = convertView.findViewById(R.id.profile_pic_main);
				// String.valueOf accepts any JSON value type: a numeric authorid of 42 becomes
				// "42", and a missing key yields "null".
				AvatarLoader.showAvatar(
						NoticeListFragment.this.getActivity(),
						view, String.valueOf(currentItem.get("authorid")));
				TextView textView = convertView.findViewById(R.id.message_area);
				ForumUtils.renderClickableHtml(
						NoticeListFragment.this.getActivity(),
						textView, (String) currentItem.get("note"));
				textView = convertView.findViewById(R.id.author);
				textView.setText((String) currentItem.get("author"));
				textView = convertView.findViewById(R.id._dateline);
				textView.setText(ForumUtils.formatDate((String) currentItem.get("dateline")));
				return convertView;
			}
		};
		listView = view.findViewById(R.id.contentList);
		listView.setAdapter(adapter);
		loadNotices(view);
		return view;

	}

	/**
	 * 从网络加载通知
	 */
	final void loadNotices(final View rootView) {
		// loadNotices returns without doing anything if called before onCreateView has set
		// listView.
		if (listView == null) {
			return;
		}
		// Captured before the thread starts so that the worker can post UI work through it.
		final Activity hostActivity = getActivity();
		final TextView txtMsg = rootView.findViewById(R.id.txtMsg);
		// The network call and parsing happen off the UI thread; views are touched only inside the
		// runOnUiThread runnables.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpURLConnection conn = HttpHelper.send(
							HttpHelper.HttpMethod.POST,
							ForumUrls.noticeReadUrl, null);
					// A status other than 200 disconnects and throws IOException, which routes to
					// the network-error display in the catch below.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						conn.disconnect();
						throw new IOException();
					}
					JSONObject jsonObject = HttpHelper.readJson(conn);
					// If the response has an error key, its message is shown as a long toast and
					// loading stops, leaving the list and progress bar as they were.
					if (jsonObject.has("error")) {
						final String errorMsg = jsonObject.getString("error");
						hostActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(hostActivity,
										errorMsg, Toast.LENGTH_LONG)
										.show();
							}
						});
						return;
					} else {
						JSONObject json = jsonObject
								.getJSONObject("list");
						// An empty "list" object hides the list and the progress bar and shows the
						// empty message instead.
						if (json.length() == 0) {
							hostActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									listView.setVisibility(View.GONE);
									txtMsg.setVisibility(View.VISIBLE);
									rootView.findViewById(R.id.progressBar2).setVisibility(View.GONE);
								}
							});
							return;
						}

						// 把通知放入ListView中
						Iterator<String> keys = json.keys();
						int len = json.length();
						// The array is sized by the key count, and i advances once per key, so
						// every slot is filled before sorting.
						LinkedHashMap<String, Object>[] values = new LinkedHashMap[len];
						for (int i = 0; keys.hasNext(); ++i) {
							JSONObject current = json.getJSONObject(keys
									.next());
							LinkedHashMap<String, Object> hmap = new LinkedHashMap<>();
							Iterator<String> currentKeys = current.keys();
							while (currentKeys.hasNext()) {
								String currentKey = currentKeys.next();
								// Values keep their JSON types, so the String casts in getView and
								// the comparator depend on the server sending strings.
								hmap.put(currentKey, current.get(currentKey));
							}
							values[i] = hmap;
						}
						// 排序
						Arrays.sort(values,
								new Comparator<LinkedHashMap>() {

									@Override
									public int compare(LinkedHashMap o1,
													   LinkedHashMap o2) {
										// The dateline strings are parsed as integers and compared
										// in reverse. For datelines "5" and "12", i2.compareTo(i1)
										// is positive, so "12" sorts first.
										Integer i1 = Integer.valueOf((String) o1
												.get("dateline"));
										Integer i2 = Integer.valueOf((String) o2
												.get("dateline"));
										return i2.compareTo(i1);
									}
								});

						// Returns without showing anything if the list's adapter is not an
						// ArrayAdapter.
						ListAdapter listAdapter = listView.getAdapter();
						if (!(listAdapter instanceof ArrayAdapter)) {
							return;
						}
						// noinspection unchecked
						final ArrayAdapter<LinkedHashMap<String, Object>> noticeAdapter = (ArrayAdapter<LinkedHashMap<String, Object>>) listAdapter;
						// Items are added in the UI runnable below with change notifications turned
						// off. Its one notifyDataSetChanged call shows them all at once.
						noticeAdapter.setNotifyOnChange(false);
						hostActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// addAll appends to whatever the adapter already holds; this and
								// the visibility changes run on the UI thread.
								noticeAdapter.addAll(values);
								listView.setVisibility(View.VISIBLE);
								txtMsg.setVisibility(View.GONE);
								noticeAdapter.notifyDataSetChanged();
								ProgressBar progressBar = rootView.findViewById(R.id.progressBar2);
								progressBar.setVisibility(View.GONE);
							}
						});
					}
				} catch (IOException | JSONException e1) {
					// IO and JSON failures, including the non-200 case above, end in the shared
					// network-error display.
					HttpHelper.showNetworkError(hostActivity);
				}
			}
		}).start();

	}

}
