package torrotor.forum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import forumserver.ForumServer;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;
import tw.torrotor.torrotor.R;

/**
 * Runs the app under Robolectric against the stand-in forum server (in-process, port 80, the
 * forum.scheme/forum.host settings point the app at it). Each test starts from the seed data, with
 * no session and no cookies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    protected static ForumServer server;

    @Before
    public void resetForum() throws Exception {
        if (server == null) {
            server = ForumServer.start(80);
        }
        // work an earlier test's screens left running ends first: it would act on that test's files
        waitForAppThreads();
        server.reset();
        new UserSession(RuntimeEnvironment.getApplication());
        UserSession.clearSession();
        UserSession.getUserInfo().clear();
        ForumUtils.currentTypeId = "";
        GoogleSignIn.setSignedInAccountForTest(null);
    }

    /** Starts the app as the launcher does. */
    protected MainActivity startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Logs in on the server as LoginTask does, and reads the user back into the session. */
    protected static void logIn(String username, String password) throws Exception {
        ContentValues params = new ContentValues();
        params.put("username", username);
        params.put("password", password);
        params.put("loginfield", "auto");
        params.put("loginsubmit", "1");
        HttpHelper.readJson(HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.loginUrl, params));
        new UserSession(RuntimeEnvironment.getApplication()).fetchUserInfo();
    }

    /** Runs the main looper until the condition holds (the app works on threads and posts back). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        if (!idleUntil(15000, condition)) fail("timed out waiting for " + what);
    }

    /**
     * Runs the action and the main looper while the stand-in server holds its answers back (it
     * answers under its own lock), then waits, without running the main looper, for a post to it.
     */
    protected static <T> T untilPostToUiThread(Supplier<T> action) {
        T result;
        synchronized (server) {
            result = action.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for a post to the UI thread");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }

    /** Waits until no thread but the test's own runs the app's code. */
    protected static void waitForAppThreads() {
        waitFor("the app's threads", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("torrotor.forum."))));
    }

    /** Runs the main looper for a while of real time (for timers that run on real time). */
    protected static void idleFor(long millis) {
        idleUntil(millis, () -> false);
    }

    private static boolean idleUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Taps the settings button and waits for the settings screen. */
    protected static void openSettings(MainActivity activity) {
        activity.findViewById(R.id.cmdSettings).performClick();
        waitFor("the settings screen", () -> activity.currentFragment() instanceof SettingFragment);
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** One stroke across the overlay from left to right, as a finger draws it; the fade-out ends in onGesturePerformed. */
    protected static void swipeLeftToRight(View overlay) {
        long down = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 300, 0));
        for (int x = 75; x <= 550; x += 25) {
            // a hand wavers a little (a ruler-straight stroke scores NaN against the stored one)
            overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + x / 5, MotionEvent.ACTION_MOVE, x, x % 50 == 0 ? 296 : 304, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 550, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
