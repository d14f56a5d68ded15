/*
 * Downloads the user's forum notices into a local notice table and checks the private-message list
 * for a new conversation, both through HttpHelper.send and readJson. The constructor starts
 * fetchNoticePage at once. Each fetch runs on a new thread: it posts pageIndex, saves every notice
 * on the page, sets pageCount from the total and starts the next page until the last. On the last
 * page, onFinished runs only when silent or when the context is not an Activity. checkNewNotice
 * runs on the caller's thread and keeps the first new entry's plid, author and message for the
 * getters. Failures show a toast unless silent.
 */
package torrotor.forum.net;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.ForumUrls;
import torrotor.forum.markup.ApiDatabaseHelper;

public class NoticeManager {
    private final Context context;
    /**
     * 1-based page to fetch next. pageCount is the page total from the last non-empty response,
     * and the chain stops once pageIndex reaches it.
     */
    private int pageIndex = 1;
    private int pageCount = 1;
    /**
     * When set, no toast is shown and the whole page chain runs on worker threads.
     */
    private boolean silent = false;
    private Runnable onFinished = null;

    private ApiDatabaseHelper noticeDb;
    /**
     * plid, lastAuthor and lastMessage describe the last new conversation checkNewNotice found,
     * and keep their old values when none is found.
     */
    private int plid = 0;
    private String lastAuthor = "";
    private String lastMessage = "";

    /**
     * Starts the first page fetch before returning. silent is a Boolean, so passing null throws on
     * unboxing.
     */
    public NoticeManager(Context context, Boolean silent) {
        this.context = context;
        this.noticeDb = new ApiDatabaseHelper(context);
        this.silent = silent;
        fetchNoticePage();
    }

    /**
     * 检查新通知
     * @param onNewNotice 如有新通知时调用
     * @param onNoNotice 如果没有新通知时调用
     */
    public void checkNewNotice(Runnable onNewNotice, Runnable onNoNotice) {
        // Blocks on the network, so it must not run on the main thread, where Android throws
        // NetworkOnMainThreadException.
        try {
            ContentValues postValues = new ContentValues();
            // The forum lists the newest conversations on page 1; pageIndex is the notices' page.
            postValues.put("page", "1");
            HttpURLConnection con = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.myPmUrl, postValues);
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject result = HttpHelper.readJson(con);
                // Here errors come under Message, with the text in messagestr; the notice fetch
                // uses an error key instead.
                if (result.has("Message")) { // Response contains error
                    JSONObject errorObj = result.getJSONObject("Message");
                    if (!silent) {
                        // The calling thread may have no looper, so the toast is posted to the UI
                        // thread.
                        final String error = errorObj.getString("messagestr");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                } else {
                    JSONObject variablesObj = result.getJSONObject("Variables");
                    JSONArray response = variablesObj.getJSONArray("list");
                    // 检查响应是否包含新消息
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject noticeObject = response.getJSONObject(i);
                        // Entries with isnew 0 are skipped. The first other entry ends the search,
                        // so at most one conversation is reported.
                        if (noticeObject.getString("isnew").equalsIgnoreCase("0")) {
                            continue;
                        }

                        // With onNewNotice null, the loop only breaks, and onNoNotice still runs.
                        if (onNewNotice != null) {
                            // Integer.valueOf throws NumberFormatException, which is not caught
                            // here, when plid is not numeric.
                            plid = Integer.valueOf(noticeObject.getString("plid"));
                            lastAuthor = noticeObject.getString("lastauthor");
                            lastMessage = noticeObject.getString("message");
                            onNewNotice.run();
                            return;
                        }
                        break;
                    }
                    if (onNoNotice != null) {
                        onNoNotice.run();
                    }
                    return;
                }
            } else {
                // A non-200 status becomes an IOException so that it shares the error handling
                // below.
                throw new IOException();
            }
        } catch (IOException ignored) {
            if (silent) return;
        } catch (JSONException ignored) {
            if (silent) return;
        }
        // Reached only after an IOException or JSONException when not silent; the cast needs an
        // Activity context.
        HttpHelper.showNetworkError((Activity)context);
    }

    /**
     * Counts rows by running the full select and reading the cursor's count; the cursor is closed
     * before returning.
     */
    public int getNoticeCount() {
        SQLiteDatabase db = noticeDb.getReadableDatabase();
        String sql = "SELECT id as _id, * FROM notice";
        Cursor notice = db.rawQuery(sql, null);
        int result = notice.getCount();
        notice.close();
        return result;
    }

    /**
     * Returns a cursor already positioned on the row with the highest dateline, which the caller
     * must close, or null when the table is empty.
     */
    public Cursor getLatestNotice() {
        SQLiteDatabase db = noticeDb.getReadableDatabase();
        String sql = "SELECT id as _id, * FROM notice ORDER BY dateline DESC LIMIT 1";
        Cursor notice = db.rawQuery(sql, null);
        if (notice.moveToFirst() && notice.getCount() > 0) {
            return notice;
        }
        notice.close();
        return null;
    }

    public String getLastAuthor() {
        return lastAuthor;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getPlid() {
        return plid;
    }

    /**
     * Starts again at the first page, where the forum lists the newest notices, and fetches.
     */
    public void loadNotices() {
        pageIndex = 1;
        fetchNoticePage();
    }

    /**
     * Each call starts its own thread, so pages are fetched one after another by a chain of
     * threads, not by a loop.
     */
    public void fetchNoticePage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Activity activity = null;
                try {
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                    }

                    ContentValues postValues = new ContentValues();
                    postValues.put("page", String.valueOf(pageIndex));
                    HttpURLConnection con = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.noticeUnreadUrl, postValues);
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject result = HttpHelper.readJson(con);
                        if (result.has("error")) { // Response contains error
                            if (!silent) {
                                // This is the worker thread, so the toast is posted to the UI thread.
                                final String error = result.getString("error");
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        } else {
                            // A missing, null or empty list saves nothing and leaves pageCount
                            // unchanged; the page check below still runs.
                            if (!result.isNull("list")) {
                                JSONObject list = result.getJSONObject("list");

                                if (list.length() > 0) {
                                    // Example: count "65" gives 65 / 30 = 2.17, rounded up to 3, so
                                    // pageCount is 3.
                                    pageCount = (int) Math.round(Math.ceil(Integer.valueOf(result.getString("count")) / 30f));
                                    // Parse JSON data
                                    Iterator<String> keys = list.keys();
                                    // list is an object keyed by id; what gets saved is each
                                    // entry's own id field.
                                    while (keys.hasNext()) {
                                        String id = keys.next();
                                        JSONObject notice = list.getJSONObject(id);
                                        noticeDb.saveNotice(notice.getString("id"), notice.getString("author"),
                                                notice.getString("dateline"), notice.getString("authorid"),
                                                notice.getString("note"));
                                    }
                                }
                            }

                            // More pages remain, so the index moves on and the next fetch starts.
                            // With an Activity and not silent it is started from the UI thread,
                            // otherwise straight from this worker; either way it runs on a fresh
                            // thread.
                            if (pageIndex < pageCount) {
                                pageIndex++;
                                if (!silent && activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchNoticePage();
                                        }
                                    });
                                } else {
                                    fetchNoticePage();
                                }
                                return;
                            } else if (silent || activity == null) {
                                if (onFinished != null) {
                                    onFinished.run();
                                }
                            }
                            return;
                        }
                    } else {
                        throw new IOException();
                    }
                } catch (IOException ignored) {
                    if (silent) { return; }
                } catch (JSONException ignored) {
                    if (silent) { return; }
                }
                // The cast requires an Activity context; showNetworkError posts the toast to that
                // activity's UI thread.
                HttpHelper.showNetworkError((Activity)context);
            }
        }).start();
    }

    /**
     * onFinished is read only when a chain finishes its last page, and it runs on that worker
     * thread.
     */
    public void setOnFinished(Runnable onFinished) {
        this.onFinished = onFinished;
    }
}
