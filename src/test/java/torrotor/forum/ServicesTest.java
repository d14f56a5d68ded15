/*
 * Runs the app's background services against the stub server: the polling service,
 * `NoticeManager`, the push message handler and token registration, the account authenticator and
 * the instance-id reset. Alerts are read back by id through `shown`: 12345 carries notices and
 * push alerts, 123456 carries private messages from polling. Stored rows and badges are checked
 * with the notifications tests' helpers. The `chkFeedSwitch` preference is set to false to show
 * that notices then stop being fetched or alerted.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import torrotor.forum.helpers.services.AuthenticationService;
import torrotor.forum.helpers.services.InstanceIdResetService;
import torrotor.forum.helpers.services.MessagePollService;
import torrotor.forum.helpers.services.MyFirebaseMessagingService;
import torrotor.forum.net.NoticeManager;
import torrotor.forum.net.UserSession;
import tw.torrotor.torrotor.R;

public class ServicesTest extends ForumTestBase {

    /**
     * JUnit makes a new instance per test, so these fields are fetched fresh for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void pollingAlertsNewNoticesAndMessagesOnceAndStopsWithTheFeedSwitch() throws Exception {
        logIn("alice", "alice123");
        // `create` then `startCommand` (flags 0, start id 1) starts polling. The service is
        // destroyed in the finally block so that polling stops before the next test.
        ServiceController<MessagePollService> service = Robolectric.buildService(MessagePollService.class).create().startCommand(0, 1);
        try {
            waitFor("both alerts", () -> shown(12345) != null && shown(123456) != null);
            // The first poll stores both of alice's notices before the alerts are checked.
            assertEquals(2, NotificationsTest.noticeRows());
            Notification notice = shown(12345);
            // The title names the latest author and the count of 2 notices.
            assertTrue(title(notice), title(notice).contains("dave") && title(notice).contains(" 2"));
            assertEquals("dave replied to your thread Welcome to the forum", text(notice));
            assertNotNull(notifications.getNotificationChannel(notice.getChannelId()));
            Notification pm = shown(123456);
            assertEquals("bob : Let me know soon please.", text(pm));
            // The poll alert's intent opens the notifications screen ("4") on the private-message
            // tab with the conversation id. The page item and plid are put as ints here, whereas
            // the push alert below uses strings.
            Intent open = shadowOf(pm.contentIntent).getSavedIntent();
            assertEquals("4", open.getStringExtra("onStartFragment"));
            assertEquals(2, open.getIntExtra("onStartPageItem", -1));
            assertEquals(1, open.getIntExtra("onStartPlid", -1));

            // the next poll: a new notice alerts, the conversation already shown does not
            notifications.cancelAll();
            server.sendPm(2, 1, "Are you there?");
            server.notice(1, 3, "carol mentioned you");
            waitFor("the new notice", () -> shown(12345) != null && text(shown(12345)).equals("carol mentioned you"));
            // The extra second gives the poll time to post a private-message alert if it were
            // going to.
            idleFor(1000);
            assertNull(shown(123456));

            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chkFeedSwitch", false).commit();
            server.notice(1, 2, "bob quoted you");
            // With the feed switch off, bob's notice is never stored, so the row count stays at
            // the 3 reached before.
            idleFor(6000);
            assertEquals(3, NotificationsTest.noticeRows());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void pollingReadsEveryPageAndTheNextPollStartsAgainAtPageOne() throws Exception {
        logIn("alice", "alice123");
        // 29 more notices plus alice's existing 2 make 31, which fills more than one page.
        for (int i = 0; i < 29; i++) {
            server.notice(1, 2, "note " + i);
        }
        ServiceController<MessagePollService> service = Robolectric.buildService(MessagePollService.class).create().startCommand(0, 1);
        try {
            waitFor("31 stored notices", () -> NotificationsTest.noticeRows() == 31);
            // the forum lists the newest notice on page 1
            server.notice(1, 3, "carol mentioned you");
            waitFor("the new notice stored and shown", () -> NotificationsTest.noticeRows() == 32
                    && shown(12345) != null && text(shown(12345)).equals("carol mentioned you"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void checkNewNoticeReportsOnlyTheFirstNewConversationElseTheSecondCallback() throws Exception {
        logIn("alice", "alice123");
        // Dave's message to alice starts a second conversation, the one `checkNewNotice` should
        // report.
        server.sendPm(4, 1, "Still selling?");
        // two pages of notices: the fetch ends on page 2, the message check still reads page 1
        for (int i = 0; i < 29; i++) {
            server.notice(1, 2, "note " + i);
        }
        // The constructor fetches the notices itself, which is why the stored count of 31 is
        // awaited.
        NoticeManager manager = new NoticeManager(app, true);
        waitFor("both notice pages", () -> NotificationsTest.noticeRows() == 31);
        AtomicInteger news = new AtomicInteger(), none = new AtomicInteger();
        // The first callback runs once for the first new conversation and records its plid, author
        // and message. The second callback does not run.
        manager.checkNewNotice(news::incrementAndGet, none::incrementAndGet);
        assertEquals(1, news.get());
        assertEquals(0, none.get());
        assertEquals(2, manager.getPlid());
        assertEquals("dave", manager.getLastAuthor());
        assertEquals("Still selling?", manager.getLastMessage());

        UserSession.clearSession();
        logIn("dave", "dave123");
        // Logged in as dave there is no new conversation, so only the second callback runs and
        // `news` stays 1.
        manager.checkNewNotice(news::incrementAndGet, none::incrementAndGet);
        assertEquals(1, news.get());
        assertEquals(1, none.get());
    }

    @Test
    public void aManagerThatIsNotSilentShowsTheServersErrorAsAToast() {
        // The manager is not silent, and its fetch as a logged-out user must surface the server's
        // error as a toast.
        new NoticeManager(startApp(), false);
        waitFor("the server's error", () -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pushStoresTheNoticeNotifiesAndBadgesAndAPmOpensItsConversation() throws Exception {
        NotificationsTest.acceptBadges();
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // An ispm "false" message is stored as a notice and alerted under 12345 with its HTML tags
        // stripped from the text. It also sends a badge count of 1.
        push.onMessageReceived(new RemoteMessage(Map.of("ispm", "false", "noticeid", "7", "author", "bob",
                "authorid", "2", "dateline", "1700000000", "note", "<b>bob</b> replied to your thread")));
        assertEquals(1, NotificationsTest.noticeRows());
        Notification notice = shown(12345);
        assertEquals(app.getString(R.string.notice_new) + app.getString(R.string.notice_new_from) + " bob", title(notice));
        assertEquals("bob replied to your thread", text(notice));
        assertNotNull(notifications.getNotificationChannel(notice.getChannelId()));
        assertEquals(List.of(1), NotificationsTest.badgeCounts());

        // A private-message push stores nothing and reuses alert id 12345. Its intent carries the
        // screen, tab and conversation id all as strings.
        push.onMessageReceived(new RemoteMessage(Map.of("ispm", "true", "plid", "1", "_from", "bob", "message", "Let me know soon please.")));
        assertEquals(1, NotificationsTest.noticeRows());
        Intent open = shadowOf(shown(12345).contentIntent).getSavedIntent();
        assertEquals("4", open.getStringExtra("onStartFragment"));
        assertEquals("2", open.getStringExtra("onStartPageItem"));
        assertEquals("1", open.getStringExtra("onStartPlid"));

        // a plain notice, without the ispm key, is stored and shown as a notice
        push.onMessageReceived(new RemoteMessage(Map.of("noticeid", "9", "author", "carol",
                "authorid", "3", "dateline", "1700000050", "note", "carol mentioned you")));
        assertEquals(2, NotificationsTest.noticeRows());
        assertEquals("carol mentioned you", text(shown(12345)));

        notifications.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chkFeedSwitch", false).commit();
        // With the feed switch off, the push is neither stored nor alerted, so the row count stays
        // at 2.
        push.onMessageReceived(new RemoteMessage(Map.of("ispm", "false", "noticeid", "8", "author", "dave",
                "authorid", "4", "dateline", "1700000100", "note", "dave quoted you")));
        assertNull(shown(12345));
        assertEquals(2, NotificationsTest.noticeRows());
    }

    @Test
    public void newPushTokenIsStoredAndRegisteredWhenLoggedIn() throws Exception {
        logIn("alice", "alice123");
        String token = FirebaseInstanceId.getInstance().getToken();
        // `onNewToken` stores the token under "token" and, because alice is logged in, registers
        // it with the server for her uid 1.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
        waitFor("the registration", () -> server.state().optJSONArray("devices").toString().contains(token));
        assertEquals(1, server.state().getJSONArray("devices").getJSONObject(0).getInt("uid"));
    }

    @Test
    public void accountAuthenticatorAnswersEveryCallWithTheAccessDeniedScreen() throws Exception {
        // The authenticator is resolved by the authenticator action within this package, which
        // proves it is the registered handler for that action.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo registered = app.getPackageManager().resolveService(bind, 0);
        assertEquals(AuthenticationService.class.getName(), registered.serviceInfo.name);
        // The account-manager permission is granted before any authenticator call is made.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticationService.class, bind).create().get().onBind(bind));

        List<Bundle> results = new ArrayList<>();
        // Each result bundle is collected; any error fails the test with its message.
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                results.add(value);
            }

            public void onRequestContinued() {
            }

            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        };
        Account account = new Account("alice", "torrotor.forum.account");
        authenticator.addAccount(response, account.type, null, null, new Bundle());
        authenticator.confirmCredentials(response, account, new Bundle());
        authenticator.editProperties(response, account.type);
        authenticator.getAuthToken(response, account, "full", new Bundle());
        authenticator.hasFeatures(response, account, new String[0]);
        authenticator.updateCredentials(response, account, "full", new Bundle());
        // Six calls must yield six results, one per call.
        assertEquals(6, results.size());
        for (Bundle result : results) {
            // Every result carries an intent to the access-denied screen.
            Intent denied = result.getParcelable(AccountManager.KEY_INTENT);
            assertEquals(AccessDeniedActivity.class.getName(), denied.getComponent().getClassName());
        }

        AccessDeniedActivity screen = Robolectric.buildActivity(AccessDeniedActivity.class,
                (Intent) results.get(0).getParcelable(AccountManager.KEY_INTENT)).setup().get();
        // Starting the first result's intent shows the access-denied text in the content view's
        // first child.
        assertEquals(app.getString(R.string.access_denied), textOf(screen));
    }

    @Test
    public void instanceIdResetClearsTheStoredTokenAndMakesANewOne() {
        String old = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The current token is stored first, so the reset can be seen both clearing it to an empty
        // string and yielding a different token.
        prefs.edit().putString("token", old).commit();
        Robolectric.buildService(InstanceIdResetService.class).create().startCommand(0, 1);
        waitFor("the cleared token", () -> prefs.getString("token", null).isEmpty());
        assertNotEquals(old, FirebaseInstanceId.getInstance().getToken());
    }

    private Notification shown(int id) {
        // Returns null when no alert with this id has been posted.
        return shadowOf(notifications).getNotification(id);
    }

    private static String title(Notification notification) {
        // `String.valueOf` turns a missing title into "null" instead of throwing, so an assertion
        // on it fails with a readable value.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String textOf(AccessDeniedActivity screen) {
        // The access-denied screen's text is taken from the first child of the content view, cast
        // to a `TextView`.
        android.view.ViewGroup content = screen.findViewById(android.R.id.content);
        return ((android.widget.TextView) content.getChildAt(0)).getText().toString();
    }
}
