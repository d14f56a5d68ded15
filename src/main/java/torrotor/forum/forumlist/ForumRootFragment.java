/*
 * Fetches the forum index off the UI thread and fills this fragment's expandable list with
 * categories and their forums. onCreateView inflates the layout and calls loadForums. loadForums
 * sets the action bar title and wires child clicks to push the chosen forum onto the parent
 * ForumFragment and page its view pager to item 1. It then shows the parent's progress bar and
 * starts a worker thread that posts the index request, builds ordered nested maps and hands them
 * to a ForumExpandableListAdapter on the UI thread. The hosting activity must be a MainActivity
 * and the parent fragment a ForumFragment, since both are cast.
 */
package torrotor.forum.forumlist;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import torrotor.forum.ForumFragment;
import torrotor.forum.ForumUrls;
import torrotor.forum.MainActivity;
import torrotor.forum.adapters.ForumExpandableListAdapter;
import torrotor.forum.net.HttpHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.torrotor.torrotor.R;

public class ForumRootFragment extends Fragment {

	public ForumRootFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_forum_root, container, false);

		loadForums(rootView);

		return rootView;
	}

	public void loadForums(final View view) {

		// Held final so the worker thread can post its UI updates through runOnUiThread.
		final MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setActionBarTitle(R.string.forum);

		final ForumFragment forumFragment = (ForumFragment) getParentFragment();

		final ExpandableListView listView = view.findViewById(R.id.expandableListView);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) {
				ForumExpandableListAdapter adapter = ((ForumExpandableListAdapter)parent.getExpandableListAdapter());
				// The cast expects the child's fid to be a String, as the debug group stores it,
				// and Integer.valueOf throws NumberFormatException for a non-numeric value.
				int fid = Integer.valueOf((String)adapter.getChild(groupPosition, childPosition).get("fid"));
				forumFragment.pushForum(fid, (String)adapter.getChild(groupPosition, childPosition).get("name"));
				// The pager is told about the newly pushed forum page before being moved to item
				// 1.
				forumFragment.getViewPager().getAdapter().notifyDataSetChanged();
				forumFragment.getViewPager().setCurrentItem(1, true);
				// Returning false leaves the click unconsumed.
				return false;
			}
		});

		forumFragment.getProgressBar().setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The request body is empty.
					HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.forumIndexUrl, new ContentValues());
					if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						JSONObject response = HttpHelper.readJson(connection);
						// A "Message" key marks a server notice in place of forum data.
						if(!response.has("Message")) {
							final JSONObject resVar = response.getJSONObject("Variables");
							final JSONArray categories = resVar.getJSONArray("catlist");
							final JSONArray forums = resVar.getJSONArray("forumlist");
							// Maps group index to a map of child index to field map; LinkedHashMap
							// keeps the catlist order for groups and the category's forum order
							// for children.
							final LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<String, Object>>> groups = new LinkedHashMap<>();
							for (int i = 0; i < categories.length(); i++) {
								JSONObject categoriesItem = categories.getJSONObject(i);
								final JSONArray categoriesItemForums = categoriesItem.getJSONArray("forums");
								LinkedHashMap<Integer, LinkedHashMap<String, Object>> children = new LinkedHashMap<>();
								Iterator<String> iter = categoriesItem.keys();
								LinkedHashMap<String, Object> map = new LinkedHashMap<>();
								while (iter.hasNext()) {
									String key = iter.next();
									map.put(key, categoriesItem.get(key));
								}
								if (categoriesItemForums.length() > 0) {
									// Each fid is found by a linear scan of forumlist, so the work
									// is the category's forum count times the forumlist length.
									for (int j = 0; j < categoriesItemForums.length(); j++) {
										int fid = categoriesItemForums.getInt(j);
										JSONObject forumItem = null;
										for (int k = 0; k < forums.length(); k++) {
											forumItem = forums.getJSONObject(k);
											if (fid == forumItem.getInt("fid")) {
												break;
											}
											// Reset after each mismatch so forumItem stays
											// non-null only when a matching fid broke the loop.
											forumItem = null;
										}
										if (forumItem != null) {
											LinkedHashMap<String, Object> forumItemMap = new LinkedHashMap<>();
											Iterator<String> iterator = forumItem.keys();
											while (iterator.hasNext()) {
												String key = iterator.next();
												forumItemMap.put(key, forumItem.get(key));
											}
											// Keyed by position in the category's list, so an
											// unmatched fid leaves a gap: forums [3, 5, 7] with 5
											// missing give child keys 0 and 2.
											children.put(j, forumItemMap);
										}
									}
								}
								// The -1 entry holds the category's own fields and is inserted
								// after its forums.
								children.put(-1, map);
								groups.put(i, children);
							}

							// When ForumUrls.showDebugGroup is set, one extra group with a single child
							// for fid 338 is added after the real categories.
							if (ForumUrls.showDebugGroup) {
								// create a fake group for development
								LinkedHashMap<String, Object> map = new LinkedHashMap<>();
								map.put("fid", "338");
								map.put("name", "DEBUG");
								map.put("todayposts", "0");
								LinkedHashMap<Integer, LinkedHashMap<String, Object>> children = new LinkedHashMap<>();
								LinkedHashMap<String, Object> childMap = new LinkedHashMap<>();
								childMap.put("name", "DEBUG");
								childMap.put("fid", "338");
								childMap.put("todayposts", "0");
								children.put(0, childMap);
								children.put(-1, map);
								groups.put(groups.size()+1, children);
							}

							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Built on the UI thread because views may only be touched
									// there.
									ForumExpandableListAdapter adapter = new ForumExpandableListAdapter(
											ForumRootFragment.this.getActivity(), groups);
									listView.setAdapter(adapter);
								}
							});
						} else {
							// A missing messagestr throws JSONException, which reaches the
							// network-error handler below.
							String messageStr = response.getJSONObject("Message").getString("messagestr");
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity().getApplicationContext(), messageStr, Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								HttpHelper.showNetworkError(mainActivity);
							}
						});
					}
				} catch (IOException e) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							HttpHelper.showNetworkError(mainActivity);
						}
					});
				} catch (JSONException e) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							HttpHelper.showNetworkError(mainActivity);
						}
					});
				} finally {
					// Runs after success, a server message or an exception, and is queued behind
					// the result runnables, so the bar is hidden after they run.
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							forumFragment.getProgressBar().setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}
}
