/*
 * Keeps the forum login state in static fields that every instance and thread shares: cookies in
 * HttpHelper's cookie manager, mirrored to the "PHPSESSID" preference, the current formhash, and a
 * userInfo map whose "uid" decides isLoggedIn. The constructor must run before the static cookie
 * and session methods, because it sets the shared prefs they read and write. Each login method
 * first starts refreshUserInfo, which checks the session the cookies already carry, then posts the
 * stored account's credentials. A successful reply fills userInfo and triggers keepAlive and push
 * registration. signOut unregisters push, then LogoutWorker posts the logout and clears the cookie
 * stores.
 */
package torrotor.forum.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import torrotor.forum.ForumUrls;
import torrotor.forum.MainActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import torrotor.forum.media.ForumUtils;

import tw.torrotor.torrotor.R;

public class UserSession {
    int pendingCount = 0;

    /**
     * Used for the account lookup and push registration, and cast to Activity wherever a toast,
     * the network error or a web page must be shown.
     */
    Context context;
    /**
     * Shared by every instance and rebound by each constructor. It is null until the first
     * instance is built, so static methods that touch it need a constructed UserSession first.
     */
    private static SharedPreferences prefs;
    /**
     * Makes loadCookies do its work at most once per process, including after a parse failure.
     */
    private static boolean cookiesLoaded = false;

    /**
     * Filled by saveCookies. getCookieHeader reads HttpHelper's cookie store instead.
     */
    protected static CookieStore cookieStore = new BasicCookieStore();

    /**
     * Written by the refresh, login and logout threads and read by the login and keep-alive
     * threads; volatile makes each write visible to the others without a lock.
     */
    static volatile String formhash;
    /**
     * Holds the keys uid, username, groupid, email, avatar, credits and bbclosed. Writers lock on
     * the map itself.
     */
    static final LinkedHashMap<String, String> userInfo = new LinkedHashMap<>();

    public UserSession(Context context) {
        this.context = context;

        // Every new instance rebinds the static prefs to the "TorrotorLogin" file before
        // loadCookies reads it.
        prefs = context.getSharedPreferences("TorrotorLogin", Context.MODE_PRIVATE);
        // Restores persisted cookies into HttpHelper's cookie manager. Later instances skip this,
        // because cookiesLoaded stays true.
        loadCookies();
    }

    /**
     * Copies each cookie from the Set-Cookie headers, matched without regard to case, into two
     * stores: an Apache BasicClientCookie in cookieStore, and the java.net cookie in HttpHelper's
     * manager with no URI. Empty header values are skipped before HttpCookie.parse, which could
     * not handle them.
     */
    public static void saveCookies(Header[] headers) {
        for (Header header : headers) {
            if (header.getName().compareToIgnoreCase("Set-Cookie") == 0) {
                String value = header.getValue();
                if (!value.isEmpty()) {
                    List<HttpCookie> cookies = HttpCookie.parse(value);
                    for (HttpCookie cookie : cookies) {
                        BasicClientCookie c = new BasicClientCookie(cookie.getName(), cookie.getValue());
                        c.setComment(cookie.getComment());
                        c.setDomain(cookie.getDomain());
                        c.setPath(cookie.getPath());
                        c.setSecure(cookie.getSecure());
                        c.setVersion(cookie.getVersion());
                        getCookieStore().addCookie(c);
                        HttpHelper.cookieManager.getCookieStore().add(null, cookie);
                        if (value.startsWith("PHPSESSID")) {
                            // A header that begins with "PHPSESSID", such as "PHPSESSID=abc;
                            // path=/", stores its whole raw value, once for each cookie parsed
                            // from it. commit writes synchronously on the calling thread, and
                            // loadCookies later splits the value on ";".
                            prefs.edit().putString("PHPSESSID", value).commit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties the three cookie stores this class knows about and drops the persisted PHPSESSID, so
     * later requests start without a session. userInfo and formhash are left to the caller;
     * LogoutWorker clears userInfo itself.
     */
    public static void clearSession() {
        HttpHelper.getCookieManager().getCookieStore().removeAll();
        prefs.edit().remove("PHPSESSID").apply();
        cookieStore.clear();

        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies and flush exist from API 21 on; older systems use the synchronous
        // removeAllCookie. Passing null means no completion callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeAllCookie();
        }
    }

    public static CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Joins HttpHelper's cookies as "name=value" pairs separated by "; ". For example, cookies a=1 and
     * b=2 give "a=1; b=2", and an empty store gives "".
     */
    public static String getCookieHeader() {
        String cookies = prefs.getString("PHPSESSID", "");
        StringBuilder cookieBuilder = new StringBuilder();
        int l = cookies.length();
        // The list is fetched again for each index. The "; " goes before every pair except the
        // first, so one cookie gives "a=1" with no separator.
        for (int i = 0; i < HttpHelper.cookieManager.getCookieStore().getCookies().size(); i++) {
            HttpCookie cookie = HttpHelper.cookieManager.getCookieStore().getCookies().get(i);
            if (i > 0) cookieBuilder.append("; ");
            cookieBuilder.append(cookie.getName()).append("=").append(cookie.getValue());
        }
        return cookieBuilder.toString();
    }

    /**
     * Asks the API's formhash module for a token and returns Variables._formhash without storing
     * it in formhash. It returns null when the reply has a top-level Message or lacks _formhash,
     * when the status is not 200, or when reading or parsing fails.
     */
    public static String fetchFormhash() {
        try {
            HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.scheme + "://" + ForumUrls.host +
                    "/plugin.php?id=torrotor_api:api&module=formhash", null);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject o = HttpHelper.readJson(connection);
                if (o.has("Message")) {
                    return null;
                }
                JSONObject var = o.getJSONObject("Variables");
                if (var.has("_formhash")) {
                    return o.getJSONObject("Variables").getString("_formhash");
                }
            } else {
                throw new IOException();
            }
        } catch (IOException | JSONException e) {
            return null;
        }
        return null;
    }

    public static String getFormhash() {
        return formhash;
    }

    public static LinkedHashMap<String, String> getUserInfo() {
        return userInfo;
    }

    /**
     * Parses the PHPSESSID preference into HttpHelper's cookie manager, one parse call per
     * ";"-separated piece, so a stored "a=1;b=2" adds two cookies. The Apache cookieStore is
     * emptied but not refilled. If HttpCookie.parse rejects a piece, the preference is reset to an
     * empty string, and cookies added from earlier pieces stay in the manager.
     */
    public static void loadCookies() {
        try {
            // cookiesLoaded is never reset in this class, so after the first run every call
            // returns here, even after clearSession.
            if (cookiesLoaded) return;

            cookieStore.clear();
            String cookieStr = prefs.getString("PHPSESSID", "");
            if (!cookieStr.isEmpty()) {
                String[] cookies = cookieStr.split(";");
                for (String c: cookies) {
                    List<HttpCookie> jcookies = HttpCookie.parse(c);
                    for (HttpCookie jc : jcookies) {
                        HttpHelper.cookieManager.getCookieStore().add(null, jc);
                    }
                }
            }
            cookiesLoaded = true;
        } catch (IllegalArgumentException e) {
            prefs.edit().putString("PHPSESSID", "").commit();
            cookiesLoaded = true;
        }
    }

    /**
     * Logged in means userInfo has a uid that is neither null nor "0". A missing key or "0" gives
     * false, and "15" gives true. The read does not take the userInfo lock.
     */
    public static boolean isLoggedIn() {
        if (!userInfo.containsKey("uid")) return false;
        String uid = userInfo.get("uid");
        return !(uid == null || uid.equals("0"));
    }

    /**
     * Shows the progress dialog, then unregisters push. The server logout in LogoutTask starts
     * when unregisterPush runs its callback, whatever the unregister's outcome.
     */
    public static void signOut(Context context, final Runnable callback) {
        // The Google sign-in client is signed out only while a main activity is alive. The empty
        // listener ignores the result, and the logout goes on without waiting for it.
        final MainActivity activity = MainActivity.getActivityRef().get();
        if (activity != null) {
            activity.getSignInClient().signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                }
            });
        }

        // Built on the caller's thread with the given context, which must be an Activity for the
        // UI post below.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.signing_out));
        // show() is posted to the UI thread of context, which is there even when no main activity
        // is. The same dialog is dismissed later through DismissDialogRunner.
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });

        // LogoutTask runs once the unregister request has ended, whether or not it succeeded.
        unregisterPush(context, new LogoutTask(context, callback, activity, dialog));
    }

    /**
     * Posts do=unregister from a background thread. "registered" is set to false only on a 200
     * reply whose JSON has "Message". Every other outcome is only logged. callback runs after every
     * outcome.
     */
    public static void unregisterPush(final Context context, final Runnable callback) {
        // The listener runs when the token task ends. If that task failed, task.getResult throws
        // inside the thread; the catch logs it and the callback still runs.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            public void onComplete(Task<String> task) {
                // The POST gets its own thread, because the listener is registered without an
                // executor and so runs on the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // These are the default preferences, not the "TorrotorLogin" file
                            // behind the static prefs field.
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            ContentValues params = new ContentValues();
                            params.put("do", "unregister");
                            params.put("deviceid", task.getResult());
                            HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.apnServerUrl, params);
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                JSONObject obj = HttpHelper.readJson(conn);
                                if (obj.has("Message")) {
                                    prefs.edit().putBoolean("registered", false).apply();
                                }
                            } else {
                                throw new IOException();
                            }
                        } catch (Exception e) {
                            Log.d("test", String.valueOf(e.getMessage()));
                        } finally {
                            // From signOut this callback is the LogoutTask, which starts one more
                            // thread for the server logout.
                            if (callback != null) callback.run();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Registers the push token with the push server unless the default preference "registered" is
     * already true. A 200 reply with a Message sets "registered" to true. Any failure, such as a
     * failed token task or a non-200 reply, shows its exception message as a long toast on the
     * context's UI thread.
     */
    public static void registerPush(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            public void onComplete(Task<String> task) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // This check runs in the listener before the thread starts, so calls made before
                // the first reply arrives can each send a register request.
                if (!prefs.getBoolean("registered", false)) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // With the "chkFeedSwitch" preference off (it defaults to on), no
                                // request is sent and "registered" stays unchanged.
                                if (!prefs.getBoolean("chkFeedSwitch", true)) return;
                                ContentValues params = new ContentValues();
                                params.put("do", "register");
                                params.put("deviceid", task.getResult());
                                HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.apnServerUrl, params);
                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    JSONObject obj = HttpHelper.readJson(conn);
                                    if (obj.has("Message")) {
                                        prefs.edit().putBoolean("registered", true).apply();
                                    }
                                } else {
                                    throw new IOException();
                                }
                            } catch (Exception e) {
                                final Activity activity = (Activity)context;
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                }
            }
        });
    }

    public static void setFormhash(String formhash) {
        UserSession.formhash = formhash;
    }

    /**
     * Reads the member fields from the top level of the login reply. Each key is written only when
     * present, so keys missing from obj keep their old values. The avatar is stored as the reply
     * gives it, while the fetch methods build it from avatarUrl and the uid. Cookies are persisted
     * even when no field was present. A JSONException from getString keeps the fields written
     * before it and skips persistCookies.
     */
    public static void saveUserInfo(JSONObject obj) {
        // The refresh and the login threads both write userInfo, so each writes it whole.
        synchronized (userInfo) {
            try {
                if (obj.has("member_uid")) userInfo.put("uid", obj.getString("member_uid"));
                if (obj.has("member_username")) userInfo.put("username", obj.getString("member_username"));
                if (obj.has("groupid")) userInfo.put("groupid", obj.getString("groupid"));
                if (obj.has("member_email")) userInfo.put("email", obj.getString("member_email"));
                if (obj.has("member_avatar")) userInfo.put("avatar", obj.getString("member_avatar"));
                if (obj.has("member_credits")) userInfo.put("credits", obj.getString("member_credits"));
                if (obj.has("setting_bbclosed")) userInfo.put("bbclosed", obj.getString("setting_bbclosed"));
                persistCookies();
            } catch (JSONException e) {}
        }
    }

    /**
     * Joins HttpHelper's cookies with ";", using each cookie's toString, and stores the result
     * under PHPSESSID so loadCookies can split it back on ";". apply writes in the background,
     * unlike the commit in saveCookies.
     */
    public static void persistCookies() {
        String cookieStr = TextUtils.join(";", HttpHelper.cookieManager.getCookieStore().getCookies());
        prefs.edit().putString("PHPSESSID", cookieStr).apply();
    }

    /**
     * When already logged in, it only pings and registers push. Otherwise refreshUserInfo runs on
     * its own thread alongside the credential login below, and both threads write formhash and
     * userInfo (each writes userInfo whole).
     */
    public void login() {
        // A known uid skips the network login. keepAlive pings only while no ping has succeeded
        // and fewer than three have started.
        if (isLoggedIn()) {
            keepAlive();
            registerPush(context);
            return;
        }

        // Started before the account lookup, so the cookie session is checked even when no account
        // is stored.
        this.refreshUserInfo(null);
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("torrotor.forum.account");
        // Without a stored account of this type, only the refresh above runs.
        if (accounts == null || accounts.length <= 0) {
            return;
        }

        // Only the first account of the type is used.
        Account account = accounts[0];

        if (account == null) {
            return;
        }

        final String name = account.name;
        final String password = accountManager.getPassword(account);
        final String questionid = accountManager.getUserData(account, "questionid");
        final String answer = accountManager.getUserData(account, "answer");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues params = new ContentValues();
                    params.put("tag", "login");
                    params.put("username", name);
                    params.put("password", password);
                    params.put("questionid", questionid);
                    params.put("answer", answer);
                    // formhash is read when this thread runs. It may be the value refreshUserInfo
                    // has just stored, or null if no reply has supplied one yet.
                    params.put("formhash", formhash);
                    params.put("loginsubmit", "1");
                    HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.loginUrl, params);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject obj = HttpHelper.readJson(conn);
                        // Variables is required: without it a JSONException is thrown and the
                        // thread ends in the network error below.
                        JSONObject var = obj.getJSONObject("Variables");
                        if (var.has("formhash")) {
                            formhash = var.getString("formhash");
                        }
                        if (obj.has("Message")) {
                            // messageval is trimmed and lower-cased before the comparison, so "
                            // Login_Succeed" also counts as success.
                            String msgval = obj.getJSONObject("Message").getString("messageval").trim().toLowerCase();
                            if (msgval.equals("login_succeed") || msgval.equals("location_login_succeed_mobile")) {
                                saveUserInfo(obj);
                                // fetchUserInfo replaces userInfo from the forum index. It can
                                // throw an "auth:" exception, which the second catch turns into
                                // the web login.
                                fetchUserInfo();
                            }
                        }

                        // Checked whatever Message said, because refreshUserInfo may have filled
                        // userInfo in the meantime.
                        if (isLoggedIn()) {
                            keepAlive();
                            registerPush(context);
                        }
                        // Returning here skips the network error after a rejected login as well as
                        // after a successful one.
                        return;
                    } else {
                        throw new IOException();
                    }
                } catch (IOException | JSONException e) {
                } catch (Exception e) {
                    // fetchUserInfo raises this message when the index reply carries "auth" and an
                    // empty member_username. The text after the prefix becomes the auth parameter,
                    // so "auth:xyz" opens the web login page with auth=xyz.
                    if (e.getMessage() != null && e.getMessage().startsWith("auth:")) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "Please wait ...", Toast.LENGTH_SHORT).show();
                            }
                        });
                        String auth = e.getMessage().replace("auth:", "");
                        ForumUtils.openInWebActivity(((Activity)context), ForumUrls.scheme + "://" + ForumUrls.host + "/member.php?mod=logging&action=login&auth=" + auth);
                        return;
                    }
                }
                // Reached after an IO or JSON failure, or after any other exception without the
                // auth prefix.
                HttpHelper.showNetworkError((Activity)context);
            }
        }).start();
    }

    /**
     * Same flow as login, but callback runs on success. refreshUserInfo also runs it when that
     * fetch finds a logged-in user, so it can run from either thread, once: for the first success.
     */
    public void loginAndRun(final Runnable callback) {
        if (isLoggedIn()) {
            keepAlive();
            registerPush(context);
            // Here the callback runs on the caller's thread. On the other paths it runs on the
            // refresh or login thread.
            if (callback != null) callback.run();
            return;
        }

        // Shared by the refresh wrapper and the login thread. getAndSet(true) returns false only
        // to the first caller, and only that caller runs the callback.
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        // A null callback passes null, so refreshUserInfo has nothing to run.
        this.refreshUserInfo(callback == null ? null : new Runnable() {
            public void run() {
                if (!succeeded.getAndSet(true)) callback.run();
            }
        });
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("torrotor.forum.account");
        if (accounts == null || accounts.length <= 0) {
            return;
        }

        Account account = accounts[0];

        if (account == null) {
            return;
        }

        final String name = account.name;
        final String password = accountManager.getPassword(account);
        final String questionid = accountManager.getUserData(account, "questionid");
        final String answer = accountManager.getUserData(account, "answer");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues params = new ContentValues();
                    params.put("tag", "login");
                    params.put("username", name);
                    params.put("password", password);
                    params.put("questionid", questionid);
                    params.put("answer", answer);
                    params.put("formhash", formhash);
                    params.put("loginsubmit", "1");
                    HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.loginUrl, params);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject obj = HttpHelper.readJson(conn);
                        JSONObject var = obj.getJSONObject("Variables");
                        if (var.has("formhash")) {
                            formhash = var.getString("formhash");
                        }
                        if (obj.has("Message")) {
                            JSONObject msg = obj.getJSONObject("Message");
                            String msgval = msg.getString("messageval").trim().toLowerCase();
                            if (msgval.equals("login_succeed") || msgval.equals("location_login_succeed_mobile")) {
                                saveUserInfo(obj);
                                fetchUserInfo();
                                if (callback != null && !succeeded.getAndSet(true)) {
                                    callback.run();
                                }
                            } else {
                                // A rejected login shows the server's messagestr as a long toast
                                // and does not run the callback.
                                String toast_msg = msg.getString("messagestr");
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, toast_msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        if (isLoggedIn()) {
                            keepAlive();
                            registerPush(context);
                        }
                        return;
                    } else {
                        throw new IOException();
                    }
                } catch (IOException | JSONException e) {
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().startsWith("auth:")) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "Please wait ...", Toast.LENGTH_SHORT).show();
                            }
                        });
                        String auth = e.getMessage().replace("auth:", "");
                        ForumUtils.openInWebActivity(((Activity)context), ForumUrls.scheme + "://" + ForumUrls.host + "/member.php?mod=logging&action=login&auth=" + auth);
                        return;
                    }
                }
                HttpHelper.showNetworkError((Activity)context);
            }
        }).start();
    }

    /**
     * onFinally is meant to follow every outcome. The refreshUserInfo wrapper and the login
     * thread's finally block can each reach it, and onSuccess, but each runs once.
     */
    public void loginWithCallbacks(final Runnable onSuccess, final Runnable onFailure, final Runnable onFinally) {
        if (isLoggedIn()) {
            keepAlive();
            registerPush(context);
            if (onSuccess != null) onSuccess.run();
            if (onFinally != null) onFinally.run();
            return;
        }

        // succeeded guards onSuccess and finished guards onFinally, across the caller, the refresh
        // thread and the login thread.
        final AtomicBoolean succeeded = new AtomicBoolean(false), finished = new AtomicBoolean(false);
        // Unlike loginAndRun, the wrapper is always passed. refreshUserInfo calls it only when it
        // finds a uid, so a refresh that finds no user leaves onFinally to the login thread.
        this.refreshUserInfo(new Runnable() {
            public void run() {
                if (onSuccess != null && !succeeded.getAndSet(true)) onSuccess.run();
                if (onFinally != null && !finished.getAndSet(true)) onFinally.run();
            }
        });
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("torrotor.forum.account");
        if (accounts == null || accounts.length <= 0) {
            // With no account, onFailure and onFinally run at once on the caller's thread. The
            // refresh may still find a user later and run onSuccess; finished keeps onFinally to
            // one run.
            if (onFailure != null) onFailure.run();
            if (onFinally != null && !finished.getAndSet(true)) onFinally.run();
            return;
        }

        Account account = accounts[0];

        if (account == null) {
            return;
        }

        final String name = account.name;
        final String password = accountManager.getPassword(account);
        final String questionid = accountManager.getUserData(account, "questionid");
        final String answer = accountManager.getUserData(account, "answer");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues params = new ContentValues();
                    params.put("tag", "login");
                    params.put("username", name);
                    params.put("password", password);
                    params.put("questionid", questionid);
                    params.put("answer", answer);
                    params.put("formhash", formhash);
                    params.put("loginsubmit", "1");
                    HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.loginUrl, params);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject obj = HttpHelper.readJson(conn);
                        JSONObject var = obj.getJSONObject("Variables");
                        if (var.has("formhash")) {
                            formhash = var.getString("formhash");
                        }
                        if (obj.has("Message")) {
                            JSONObject msg = obj.getJSONObject("Message");
                            String msgval = msg.getString("messageval").trim().toLowerCase();
                            if (msgval.equals("login_succeed") || msgval.equals("location_login_succeed_mobile")) {
                                saveUserInfo(obj);
                                fetchUserInfo();
                                if (onSuccess != null && !succeeded.getAndSet(true)) {
                                    onSuccess.run();
                                }
                            } else {
                                String toast_msg = msg.getString("messagestr");
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, toast_msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // The toast is only posted here, so onFailure usually runs before
                                // it appears.
                                if (onFailure != null) onFailure.run();
                            }
                        }

                        if (isLoggedIn()) {
                            keepAlive();
                            registerPush(context);
                        }
                    } else {
                        throw new IOException();
                    }
                } catch (IOException e) {
                    // Here network and JSON failures show the error and then run onFailure, unlike
                    // login, where such failures only show the error.
                    HttpHelper.showNetworkError((Activity) context);
                    if (onFailure != null) onFailure.run();
                } catch(JSONException e){
                    HttpHelper.showNetworkError((Activity) context);
                    if (onFailure != null) onFailure.run();
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().startsWith("auth:")) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "Please wait ...", Toast.LENGTH_SHORT).show();
                            }
                        });
                        String auth = e.getMessage().replace("auth:", "");
                        ForumUtils.openInWebActivity(((Activity)context), ForumUrls.scheme + "://" + ForumUrls.host + "/member.php?mod=logging&action=login&auth=" + auth);
                        // This return still runs the finally block, so onFinally follows the web
                        // login too.
                        return;
                    }
                    // Other exceptions show the network error without running onFailure.
                    HttpHelper.showNetworkError((Activity)context);
                } finally {
                    if (onFinally != null && !finished.getAndSet(true)) onFinally.run();
                }
            }
        }).start();
    }

    /**
     * On its own thread, reads the forum index with the current cookies and stores its formhash
     * and member fields in userInfo under the map's lock. Unlike saveUserInfo it needs every key:
     * a missing one throws JSONException after the earlier puts and shows the network error. The
     * callback runs on this thread only when the stored uid makes isLoggedIn true, so a guest
     * reply ends without it.
     */
    protected void refreshUserInfo(final Runnable callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.forumIndexUrl, null);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject obj = HttpHelper.readJson(conn).getJSONObject("Variables");
                        if (obj.has("formhash")) {
                            formhash = obj.getString("formhash");
                        }
                        synchronized (userInfo) {
                            userInfo.put("uid", obj.getString("member_uid"));
                            userInfo.put("username", obj.getString("member_username"));
                            userInfo.put("groupid", obj.getString("groupid"));
                            userInfo.put("email", obj.getString("member_email"));
                            userInfo.put("credits", obj.getString("member_credits"));
                            // Built from avatarUrl and the uid: uid 15 gives avatarUrl followed by
                            // "&uid=15".
                            userInfo.put("avatar", ForumUrls.avatarUrl + "&uid=" + obj.getString("member_uid"));
                            userInfo.put("bbclosed", obj.getString("setting_bbclosed"));
                        }

                        if (isLoggedIn()) {
                            keepAlive();
                            registerPush(context);

                            if (callback != null) callback.run();
                        }
                    } else {
                        throw new IOException();
                    }
                } catch (IOException | JSONException e) {
                    HttpHelper.showNetworkError((Activity)context);
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread, which is the login thread in each login method. It reads the
     * forum index like refreshUserInfo but clears userInfo first. IO and JSON failures, including
     * a non-200 reply turned into IOException, show the network error and return normally.
     */
    public void fetchUserInfo() throws Exception {
        try {
            HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.forumIndexUrl, null);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject obj = HttpHelper.readJson(conn).getJSONObject("Variables");
                if (obj.has("formhash")) {
                    formhash = obj.getString("formhash");
                }
                synchronized (userInfo) {
                    userInfo.clear();
                    // The throw comes after the clear and inside the lock, so userInfo stays empty
                    // and isLoggedIn is false afterwards.
                    if (obj.has("auth") && obj.getString("member_username").isEmpty()) {
                        throw new Exception("auth:" + obj.getString("auth"));
                    }
                    userInfo.put("uid", obj.getString("member_uid"));
                    userInfo.put("username", obj.getString("member_username"));
                    userInfo.put("groupid", obj.getString("groupid"));
                    userInfo.put("email", obj.getString("member_email"));
                    userInfo.put("credits", obj.getString("member_credits"));
                    userInfo.put("avatar", ForumUrls.avatarUrl + "&uid=" + obj.getString("member_uid"));
                    userInfo.put("bbclosed", obj.getString("setting_bbclosed"));
                }

                // Push is not registered here; the login threads do that after this returns.
                if (isLoggedIn()) keepAlive();
                return;
            } else {
                throw new IOException();
            }
        } catch (IOException | JSONException e) {
        }
        HttpHelper.showNetworkError((Activity)context);
    }

    // set while a keep-alive request is running and kept if it succeeded
    private static Boolean pingSucceeded = false;
    /**
     * Counts started pings. After three have started, no more are sent for the life of the
     * process.
     */
    private static int pingCount = 0;
    public void keepAlive() {
        // A running or successful ping blocks new ones. A failed ping resets the flag, so a later
        // call can retry until the count reaches 3; for example, two failures then a success use
        // all three.
        if (pingSucceeded || pingCount >= 3) return;
        // Set before the thread starts, so a call made while the ping is running returns early.
        pingSucceeded = true;
        pingCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues params = new ContentValues();
                // formhash is read when the thread runs, and it is null if no reply has supplied
                // one yet.
                params.put("formhash", formhash);
                try {
                    HttpURLConnection conn = HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.medalUrl, params);
                    // Any status other than 200 counts as a failure and allows a later retry.
                    pingSucceeded = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (IOException e) {
                    pingSucceeded = false;
                }
            }
        }).start();
    }
}
