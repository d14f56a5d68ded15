/*
 * Shows one forum's threads page by page and, on request, its subforums, in a single ListView that
 * swaps between a ThreadListAdapter and an ArrayAdapter of field maps. onCreateView takes the
 * forum id from the last entry of the parent ForumFragment's fid list, picks the start page, wires
 * clicks and a ScrollPagingListener, then calls loadThreads. loadThreads fetches a page on a
 * worker thread and appends its rows on the UI thread; in incremental mode it chains the next page
 * until lastLoadedPage reaches pageCount. The scroll listener sets pageCount and raises
 * loadingPage, which every fetch clears in its finally block. switchMode swaps the two lists,
 * reloading the side being switched to.
 */
package torrotor.forum.forumlist;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import torrotor.forum.ForumFragment;
import torrotor.forum.ForumUrls;
import torrotor.forum.ViewthreadActivity;
import torrotor.forum.adapters.ThreadListAdapter;
import torrotor.forum.net.HttpHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.torrotor.torrotor.R;

public class ForumThreadFragment extends Fragment {
	
	/**
	 * page is the highest page loaded non-incrementally; currentScrollStop is the index just past
	 * the last visible row, written by the scroll listener and restored with setSelection.
	 */
	int page = 1, currentScrollStop = 0;
	private Button subToggleButton;

	ThreadListAdapter threadAdapter;
	ArrayAdapter<HashMap<String, Object>> subforumAdapter;
	private ListView listView;
	ForumFragment forumFragment;
	int forumId;
	/**
	 * showingSubforums pauses scroll paging; loadingPage lets the scroll listener start only one
	 * page load at a time.
	 */
	Boolean showingSubforums, hasMorePages, loadingPage;
	/**
	 * Target page for incremental loading, set by the scroll listener to the loaded page count
	 * plus two.
	 */
	int pageCount;
	/**
	 * Last page reached by incremental loading.
	 */
	private int lastLoadedPage;
	private Activity activity;
	
	public ForumThreadFragment() {
		lastLoadedPage = 1;
		pageCount = 1;
		hasMorePages = false;
		loadingPage = false;
		forumId = 0;
		showingSubforums = false;
	}

	/**
	 * The flag is flipped only after the branch, so the branch tests the old mode. Leaving threads
	 * clears both adapters and loads subforums, while leaving subforums puts the thread adapter
	 * back and reloads. The button label names the mode a click would switch to.
	 */
	private void switchMode(final Boolean refresh) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!showingSubforums) {
					subToggleButton.setText(R.string.threads);
					subforumAdapter.clear();
					threadAdapter.clear();
					if (refresh) {
						loadSubforums();
					}
				} else {
					subToggleButton.setText(R.string.subForum);
					if (refresh) {
						threadAdapter.clear();
						applyThreadAdapter();
						reloadThreads();
					}
				}
				showingSubforums = !showingSubforums;
			}
		});
	}

	public void loadThreads(final View view, final int fid, final int pageNum, final Boolean incremental) {
		// A zero fid means no forum is selected, so the empty image is shown and nothing is
		// fetched.
		if (fid == 0) {
			view.findViewById(R.id.noDataImgView).setVisibility(View.VISIBLE);
			view.findViewById(R.id.threadList).setVisibility(View.GONE);
			return;
		}
		// Incremental loads stop once the target page is reached.
		if (incremental && lastLoadedPage >= pageCount) {
			return;
		}
		// Skips loading while the subforum adapter is shown; a list with no adapter still loads.
		if (listView.getAdapter() != null && listView.getAdapter() != threadAdapter) {
			return;
		}
		// A page above the value held by getLastPage() is not requested. That value is set below
		// from the thread count as the number of 15-row pages, e.g. 47 threads give 4.
		if (this.forumFragment.getLastPage() > 0 && this.forumFragment.getLastPage() < pageNum) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				forumFragment.getProgressBar().setVisibility(View.VISIBLE);
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ContentValues params = new ContentValues();
					params.put("fid", String.valueOf(fid));
					params.put("page", String.valueOf(pageNum));
					// fid and page are sent both in the query string and in the POST body.
					HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.forumDisplayUrl + "&fid=" + String.valueOf(fid) + "&page=" + String.valueOf(pageNum), params);
					if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						// A non-200 status joins the IOException path so it gets the same network
						// error.
						throw new IOException();
					}
					JSONObject response = HttpHelper.readJson(connection);
					if(!response.has("Message")) {
						if (incremental) {
							hasMorePages = true;
							// Moves lastLoadedPage to the fetched page, or to pageCount if it was
							// already past it: 1 with pageNum 2 gives 2.
							lastLoadedPage = (lastLoadedPage > pageNum ? pageCount : pageNum);
						} else {
							// page only grows, keeping the highest page loaded.
							page = (page > pageNum ? page : pageNum);
						}
						final JSONObject jsonObject = response.getJSONObject("Variables");
						final int threadCount = Integer.parseInt(jsonObject.getJSONObject("forum").getString("threads"));
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									view.findViewById(R.id.threadList).setVisibility(View.VISIBLE);
									view.findViewById(R.id.noDataImgView).setVisibility(threadCount > 0 ? View.GONE : View.VISIBLE);
									// The subforum toggle is shown only when sublist exists and is
									// non-empty.
									subToggleButton.setVisibility(!jsonObject.has("sublist") || jsonObject.getJSONArray("sublist").length() == 0 ? View.GONE : View.VISIBLE);
								} catch (JSONException e) {
									HttpHelper.showNetworkError(activity);
								}
							}
						});

						// Per-add notifications are turned off so the list refreshes once, after
						// the loop.
						threadAdapter.setNotifyOnChange(false);
						final JSONArray jsonArray = jsonObject.getJSONArray("forum_threadlist");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jObj = jsonArray.getJSONObject(i);
										Iterator<String> iter = jObj.keys();
										HashMap<String, Object> map = new HashMap<>();
										while (iter.hasNext()) {
											String key = iter.next();
											map.put(key, jObj.get(key));
										}
										threadAdapter.add(map);
									}
								} catch (JSONException e) {
									// keep the entries added so far
								}
								threadAdapter.notifyDataSetChanged();
								// The scroll position is restored only when no further page is
								// being chained.
								if (!hasMorePages) {
									listView.setSelection(currentScrollStop);
								}
								// Page count from 15-row pages: 0 threads give 0, which turns off
								// the last-page check at the top, and 16 give 2.
								forumFragment.setLastPage((threadCount + 14) / 15);
							}
						});

						// Chains the next page on this worker thread. With 45 rows the listener
						// sets pageCount to 5 and requests page 4; lastLoadedPage becomes 4, so
						// page 5 follows, after which 5 >= 5 stops the chain.
						if (lastLoadedPage >= pageCount) {
							hasMorePages = false;
						} else if (hasMorePages) {
							// try to fill out a screen if there are more pages
							loadThreads(view, fid, lastLoadedPage + 1, incremental);
						}
					} else {
						// On a server message, the last page is reset to 1, the pager returns to
						// item 0 and the message is shown with its HTML stripped.
						final JSONObject msg = response.getJSONObject("Message");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									forumFragment.setLastPage(1);
									forumFragment.getViewPager().setCurrentItem(0);
									String messageStr = Html.fromHtml(msg.getString("messagestr")).toString();
									Toast.makeText(ForumThreadFragment.this.activity, messageStr, Toast.LENGTH_LONG).show();
								} catch (JSONException e) {
									HttpHelper.showNetworkError(activity);
								}
							}
						});
					}
				} catch (IOException e) {
					HttpHelper.showNetworkError(activity);
				} catch (JSONException e) {
					HttpHelper.showNetworkError(activity);
				} finally {
					// Cleared for every outcome so scrolling can request another page.
					loadingPage = false;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							forumFragment.getProgressBar().setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
	}

	public void applyThreadAdapter() {
		listView.setAdapter(threadAdapter);
	}

	public ThreadListAdapter getThreadAdapter() {
		return threadAdapter;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Swaps in a click listener that opens a subforum; reloadThreads restores the thread click
	 * listener.
	 */
	public void loadSubforums() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				forumId = Integer.parseInt((String)subforumAdapter.getItem(position).get("fid"));
				forumFragment.pushForum(forumId, (String)subforumAdapter.getItem(position).get("name"));
				// The subforum pages from its start, not from where the parent list stopped.
				lastLoadedPage = 1;
				pageCount = 1;
				loadingPage = false;
				// Called while subforums are shown, so switchMode returns to threads and reloads
				// them for the new forumId.
				switchMode(true);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// No page parameter is sent, since only sublist is used.
					HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.forumDisplayUrl + "&fid=" + forumId, new ContentValues());
					if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						JSONObject response = HttpHelper.readJson(connection);
						// A response with a Message may come without Variables; its message is shown.
						final JSONObject jsonObject = response.has("Message") ? null : response.getJSONObject("Variables");
						if (response.has("Message")) {
							String alert =  response.getJSONObject("Message").getString("messagestr");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, alert, Toast.LENGTH_SHORT).show();
								}
							});
						} else if (jsonObject.has("sublist") && jsonObject.getJSONArray("sublist").length() != 0) {
							subforumAdapter.setNotifyOnChange(false);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Cleared first so a repeated load does not append duplicates.
									subforumAdapter.clear();
									try {
										final JSONArray subforumArray = jsonObject.getJSONArray("sublist");
										for (int i=0; i<subforumArray.length(); i++) {
											HashMap<String, Object> map = new HashMap<>();
											JSONObject jObj = subforumArray.getJSONObject(i);
											Iterator<String> iter = jObj.keys();
											while (iter.hasNext()) {
												String key = iter.next();
												map.put(key, jObj.get(key));
											}
											subforumAdapter.add(map);
										}
										subforumAdapter.notifyDataSetChanged();
									} catch (JSONException e) {
										// keep the entries added so far
									}
									// Once this adapter is set, loadThreads skips fetching until
									// the thread adapter returns.
									listView.setAdapter(subforumAdapter);
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// By now showingSubforums is true, so this call switches back
									// to threads and reloads them.
									switchMode(true);
									Toast.makeText(activity, R.string.no_subforums, Toast.LENGTH_SHORT).show();
								}
							});
						}
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (IOException | JSONException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	public void setForumId(int fid) {
		forumId = fid;
	}

	public void setPage(int page) {
		this.page = page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so the worker threads can post to the UI thread.
		activity = getActivity();
		forumFragment = (ForumFragment) getParentFragment();

		if (forumFragment.getParentFids().size() > 0) {
			// The last fid in the parent's list is the current forum; an empty list leaves forumId
			// 0, which shows the empty image.
			forumId = forumFragment.getParentFids().get(forumFragment.getParentFids().size() - 1);
		}

		int initPage = 0;
		Bundle args = getArguments();
		if (args != null && args.containsKey("page")) {
			initPage = args.getInt("page");
		}

		// A positive "page" argument wins; otherwise the parent's start page is used.
		page = initPage > 0 ? initPage : forumFragment.getStartPage();

		View view = inflater.inflate(R.layout.fragment_forum_subfragment, container, false);

		subToggleButton = view.findViewById(R.id.cmdSubforums);
		subToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMode(true);
			}
		});
		listView = view.findViewById(R.id.threadList);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> data = threadAdapter.getItem(position);
				if (data != null) {
					// The thread id travels as a String and the action bar title as "_forumname".
					Intent intent = new Intent(activity, ViewthreadActivity.class);
					intent.putExtra("tid", String.valueOf(data.get("tid")));
					ActionBar bar = activity.getActionBar();
					if (bar != null) {
						intent.putExtra("_forumname", bar.getTitle().toString());
					}
					activity.startActivity(intent);
				}
			}
		});

		// The listener holds this fragment and its root view so it can trigger incremental loads.
		listView.setOnScrollListener(new ScrollPagingListener(this, view));

		threadAdapter = new ThreadListAdapter(activity, R.layout.listview_thread_item);

		// Rows reuse convertView and cast todayposts and name to String.
		subforumAdapter = new ArrayAdapter<HashMap<String, Object>>(activity, R.layout.expandablelistview_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.expandablelistview_item, null);
				}
				HashMap<String, Object> o = getItem(position);
				TextView forumName = v.findViewById(R.id.lblListItem);
				TextView todayPosts = v.findViewById(R.id.lblListTodayPosts);
				if (o != null) {
					todayPosts.setText((String)o.get("todayposts"));
					forumName.setText((String)o.get("name"));
				}
				return v;
			}
		};

		// Set before the first load so the adapter check in loadThreads lets it through.
		listView.setAdapter(threadAdapter);

		// The first load is non-incremental and starts at the chosen page.
		loadThreads(view, forumId, page, false);

		return view;
	}

	/**
	 * Must run after onCreateView, since getView is null before then; it reloads the stored page.
	 */
	public void reloadThreads() {
		// Looks up the list views under this fragment's own root.
		loadThreads(getView(), forumId, page, false);
		// Restores thread opening after loadSubforums replaced the item click listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> data = threadAdapter.getItem(position);
				if (data != null) {
					Intent intent = new Intent(activity, ViewthreadActivity.class);
					intent.putExtra("tid", String.valueOf(data.get("tid")));
					ActionBar bar = activity.getActionBar();
					if (bar != null) {
						intent.putExtra("_forumname", bar.getTitle().toString());
					}
					activity.startActivity(intent);
				}
			}
		});
	}
}
