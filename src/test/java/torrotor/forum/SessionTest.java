/*
 * Robolectric tests of the user session: restoring a saved cookie after a restart, dropping a bad
 * saved cookie, capping keep-alive pings, logging out, reporting a login once, sharing cookies
 * with the web view, push registration, and the settings screen for members and guests. Each test
 * drives the app and then checks the fake server's log and state, the static cookie store and
 * UserSession's static user info. To act as a fresh process, a test clears these and resets
 * UserSession's private static flags through reflection.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;
import torrotor.forum.media.DeviceInfo;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;
import tw.torrotor.torrotor.R;

public class SessionTest extends ForumTestBase {
    /**
     * The cookie store of HttpHelper's shared cookie manager, which the app's requests also use,
     * so tests can inspect, clear or refill the live session.
     */
    private static final CookieStore cookies = HttpHelper.getCookieManager().getCookieStore();

    /** The session's per-process flags (set as a new process has them). */
    private static Field sessionField(String name) throws Exception {
        // Callers pass null as the target in get and set, which reflection accepts only for static
        // fields; setAccessible is needed because the fields are private.
        Field f = UserSession.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static SharedPreferences saved() {
        // The preferences file where the session keeps its cookie string under the key PHPSESSID,
        // read here to check what was saved or cleared.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TorrotorLogin", Context.MODE_PRIVATE);
    }

    private MainActivity settings() {
        // Starts the app and moves to the settings screen, so the returned activity shows
        // SettingFragment.
        MainActivity activity = startApp();
        openSettings(activity);
        return activity;
    }

    @Test
    public void savedCookiesLogInAgainAfterARestart() throws Exception {
        // Precondition: the test starts as a guest.
        assertFalse(UserSession.isLoggedIn());
        logIn("alice", "alice123");
        // only the keys present are copied (the rest stay); the cookies are saved
        UserSession.saveUserInfo(new JSONObject().put("member_credits", "7"));
        // The server key member_credits is stored as credits, and the username assertion shows
        // that keys absent from the answer keep their values.
        assertEquals("7", UserSession.getUserInfo().get("credits"));
        assertEquals("alice", UserSession.getUserInfo().get("username"));
        // With uid "0" isLoggedIn is false even though cookies remain, so the logged-in check
        // reads the uid.
        UserSession.getUserInfo().put("uid", "0");
        assertFalse(UserSession.isLoggedIn());
        // a new process: nothing in memory but the saved string
        cookies.removeAll();
        UserSession.getUserInfo().clear();
        // Without this reset the next UserSession would not read the saved string again, and the
        // restart would find no cookie.
        sessionField("cookiesLoaded").set(null, false);
        startApp();
        // Only the saved preference string is left, so a uid of "1" (alice) proves the start
        // reloaded the cookie and fetched the user again.
        waitFor("alice from the saved cookie", () -> "1".equals(UserSession.getUserInfo().get("uid")));
    }

    @Test
    public void aBadSavedCookieStringIsDropped() throws Exception {
        // A saved string that cannot become a cookie.
        saved().edit().putString("PHPSESSID", "=bad").commit();
        sessionField("cookiesLoaded").set(null, false);
        new UserSession(RuntimeEnvironment.getApplication());
        // The bad value is overwritten with an empty string, not removed, and nothing enters the
        // cookie store.
        assertEquals("", saved().getString("PHPSESSID", null));
        assertTrue(cookies.getCookies().isEmpty());
    }

    @Test
    public void keepAlivePingsAtMostThreeTimes() throws Exception {
        Field count = sessionField("pingCount"), succeeded = sessionField("pingSucceeded");
        // Saved so the finally block can put the static ping state back for later tests.
        Object countBefore = count.get(null), succeededBefore = succeeded.get(null);
        // Zero pings started and no success, as a new process would have them.
        count.set(null, 0);
        succeeded.set(null, false);
        UserSession session = new UserSession(RuntimeEnvironment.getApplication());
        try {
            // one ping that succeeds is the last
            session.keepAlive();
            waitFor("a ping", () -> pings() == 1);
            // After one success, five more calls start nothing: the field stays 1 and the server
            // still logs one ping.
            pingMore(session, count, 1, 1);
            // pings that fail are tried again, three times in all (the member state is broken: answers fail)
            count.set(null, 0);
            succeeded.set(null, false);
            server.state().remove("pms");
            // keepAlive is called on each poll because each failed ping allows another; the target
            // 4 is the earlier successful ping plus three failures.
            waitFor("three failed pings", () -> {
                session.keepAlive();
                return pings() == 4;
            });
            // Three pings started in this phase, while the server log holds four because it still
            // counts the first phase.
            pingMore(session, count, 3, 4);
        } finally {
            count.set(null, countBefore);
            succeeded.set(null, succeededBefore);
        }
    }

    /** More calls start no ping: the count of started pings stays (it goes up before a ping's thread starts). */
    private static void pingMore(UserSession session, Field count, int started, long expected) throws Exception {
        // Five calls are more than the limit could allow, so any extra ping would raise the count.
        for (int i = 0; i < 5; i++) {
            session.keepAlive();
        }
        assertEquals(started, count.get(null));
        assertEquals(expected, pings());
    }

    private static long pings() {
        // Counts every keep-alive line in the whole server log, including pings from earlier
        // phases of the same test.
        return server.log().stream().filter(line -> line.startsWith("keep-alive ping")).count();
    }

    @Test
    public void logoutEndsTheServerSessionAndClearsUserAndCookies() throws Exception {
        logIn("alice", "alice123");
        MainActivity activity = settings();
        // Copied before logout empties the store, so the old session can be replayed afterwards.
        List<HttpCookie> session = new ArrayList<>(cookies.getCookies());
        activity.findViewById(R.id.cmdLogout).performClick();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("logged out", () -> !UserSession.isLoggedIn() && cookies.getCookies().isEmpty()
                && server.log().contains("push unregister of device " + token + " for uid 1"));
        waitFor("a guest's settings", () -> activity.currentFragment() instanceof SettingFragment
                && "Guest".equals(text(activity.getWindow().getDecorView(), R.id.textView3)));
        // Any dialog shown during logout must be closed once it finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Logout removes the saved key entirely.
        assertFalse(saved().contains("PHPSESSID"));
        // the forum forgot the session: its cookie now asks for the web login
        for (HttpCookie c : session) {
            cookies.add(null, c);
        }
        try {
            new UserSession(activity).fetchUserInfo();
            fail();
        } catch (Exception e) {
            // Replaying the old cookie makes fetchUserInfo throw an error whose message begins
            // "auth:".
            assertTrue(e.getMessage().startsWith("auth:"));
        }
        // The failed fetch leaves the user logged out.
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void logoutGoesOnWhenThePushUnregisterFails() throws Exception {
        logIn("alice", "alice123");
        MainActivity activity = settings();
        // Without the devices state the server cannot answer the push unregister, yet logout still
        // reaches the guest settings.
        server.state().remove("devices");
        activity.findViewById(R.id.cmdLogout).performClick();
        waitFor("a guest's settings", () -> !UserSession.isLoggedIn() && activity.currentFragment() instanceof SettingFragment
                && "Guest".equals(text(activity.getWindow().getDecorView(), R.id.textView3)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSavedSessionAndAStoredAccountReportTheLoginOnce() throws Exception {
        logIn("alice", "alice123");
        MainActivity activity = startApp();
        // A stored account gives a second way to log in alongside the still valid session cookie.
        AccountManager.get(activity).addAccountExplicitly(new Account("alice", "torrotor.forum.account"), "alice123", null);
        // the session cookie is valid but the user is not read yet: the refresh and the account's login both succeed
        UserSession.getUserInfo().clear();
        AtomicInteger runs = new AtomicInteger(), successes = new AtomicInteger(), ends = new AtomicInteger();
        new UserSession(activity).loginAndRun(runs::incrementAndGet);
        waitFor("the login", () -> runs.get() > 0);
        // Waits a while so that a second, late report would have time to arrive before the counts
        // are checked.
        idleFor(1500);
        assertEquals(1, runs.get());

        UserSession.getUserInfo().clear();
        // The same case through the callback form, passing null as the middle callback; both the
        // success callback and the end callback must run exactly once.
        new UserSession(activity).loginWithCallbacks(successes::incrementAndGet, null, ends::incrementAndGet);
        waitFor("the login", () -> ends.get() > 0);
        idleFor(1500);
        assertEquals(1, successes.get());
        assertEquals(1, ends.get());
    }

    @Test
    public void theSessionCookiesGoWithAGetRequestAndAllIntoTheWebView() throws Exception {
        logIn("alice", "alice123");
        // A plain GET with the stored cookie is answered as alice.
        JSONObject answer = HttpHelper.readJson(HttpHelper.send(HttpHelper.HttpMethod.GET, ForumUrls.forumIndexUrl, null));
        assertEquals("alice", answer.getJSONObject("Variables").getString("member_username"));

        // A cookie outside the session, to show that syncCookies copies every cookie and not only
        // PHPSESSID.
        cookies.add(null, new HttpCookie("theme", "dark"));
        HttpHelper.syncCookies("http://localhost/forum.php");
        String web = android.webkit.CookieManager.getInstance().getCookie("http://localhost/forum.php");
        assertTrue(web, web.contains("PHPSESSID=") && web.contains("theme=dark"));
    }

    @Test
    public void registerPushSkipsWhenRegisteredOrWhenTheFeedIsOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // a token of this test only (a late request of an earlier test carries another)
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String token = FirebaseInstanceId.getInstance().getToken();
        // First case: the device is marked as already registered.
        prefs.edit().putBoolean("registered", true).commit();
        UserSession.registerPush(app);
        // Idles the main looper so any work these calls post runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        // Second case: not registered, but the feed switch is off.
        prefs.edit().putBoolean("registered", false).putBoolean("chkFeedSwitch", false).commit();
        UserSession.registerPush(app);
        shadowOf(Looper.getMainLooper()).idle();
        // a request made after them (unregister does not read the switch) arrives; they sent none
        UserSession.unregisterPush(app, null);
        waitFor("the unregister", () -> server.log().toString().contains("push unregister of device " + token));
        assertFalse(server.log().toString(), server.log().toString().contains("push register of device " + token));
    }

    @Test
    public void loggedInShowsTheUserAvatarLogoutAndOwnThreads() throws Exception {
        logIn("alice", "alice123");
        MainActivity activity = settings();
        View screen = activity.getWindow().getDecorView();
        assertEquals("alice", text(screen, R.id.textView3));
        // Alice's credits as the server reports them.
        assertEquals("150", text(screen, R.id.textView5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoutLayer).getVisibility());
        // The avatar loads asynchronously and ends up as a GifDrawable.
        waitFor("the avatar", () -> ((ImageView) activity.findViewById(R.id.profile_pic_main)).getDrawable() instanceof GifDrawable);
        activity.findViewById(R.id.textView6).performClick();
        // For a member, textView6 opens the user's own threads in the web screen, with uid 1 in
        // the URL.
        assertEquals("http://localhost/home.php?mod=space&do=thread&view=me&type=thread&from=space&uid=1",
                shadowOf(activity).getNextStartedActivity().getStringExtra("_url"));
    }

    @Test
    public void loggedOutFeedSwitchVersionAndFeedback() {
        MainActivity activity = settings();
        assertEquals(View.GONE, activity.findViewById(R.id.logoutLayer).getVisibility());
        // For a guest the same view opens a login popup instead, and its login button leads to
        // LoginFragment.
        activity.findViewById(R.id.textView6).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cmdLogin).performClick();
        waitFor("the login screen", () -> activity.currentFragment() instanceof LoginFragment);

        // The login screen replaced settings, so they are opened again.
        openSettings(activity);
        String token = FirebaseInstanceId.getInstance().getToken();
        activity.findViewById(R.id.chkFeedSwitch).performClick();
        // Turning the switch off unregisters the device as uid 0, since no one is logged in, and
        // stores false.
        waitFor("unregistered", () -> server.log().contains("push unregister of device " + token + " for uid 0"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("chkFeedSwitch", true));
        activity.findViewById(R.id.chkFeedSwitch).performClick();
        // Turning it back on registers again and stores true.
        waitFor("registered", () -> server.log().contains("push register of device " + token + " for uid 0"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("chkFeedSwitch", false));

        assertEquals("1.0", text(activity.getWindow().getDecorView(), R.id.textView2));
        activity.findViewById(R.id.textView9).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The feedback mail is the intent wrapped inside the chooser, and its text carries the app
        // version and a device line built from DeviceInfo and the Build fields.
        String mail = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(mail, mail.contains("App version: 1.0\nSystem: " + DeviceInfo.getDeviceModel() + " - " + Build.VERSION.SDK_INT
                + " (" + Build.VERSION.RELEASE + ")"));
    }
}
