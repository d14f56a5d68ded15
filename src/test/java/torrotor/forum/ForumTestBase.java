package torrotor.forum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import forumserver.ForumServer;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.UserSession;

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
        server.reset();
        new UserSession(RuntimeEnvironment.getApplication());
        UserSession.clearSession();
        UserSession.getUserInfo().clear();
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
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
