/*
 * Tests how MainActivity starts: plainly it shows ForumFragment, and with the onStart extras after
 * a login it starts MessagePollService and opens the notification screen on the given tab and
 * conversation. The conversation's unread list in the server's state shows that the conversation
 * was opened.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torrotor.forum.helpers.services.MessagePollService;

public class MainActivityTest extends ForumTestBase {
    @Test
    public void startShowsTheForumScreen() {
        MainActivity activity = startApp();
        assertTrue(activity.currentFragment() instanceof ForumFragment);
    }

    @Test
    public void startStartsPollingAndOpensTheNotificationsAskedFor() throws Exception {
        logIn("alice", "alice123");
        // Going by the assertions below, "4" chooses the notification screen, 2 its tab and "1" a
        // conversation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("onStartFragment", "4").putExtra("onStartPageItem", 2).putExtra("onStartPlid", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The session made by logIn is why the start also starts the polling service.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MessagePollService.class.getName(), service.getComponent().getClassName());
        NotificationFragment notifications = (NotificationFragment) activity.currentFragment();
        assertEquals(2, notifications.getTabHost().getCurrentTab());
        // the conversation is opened, which marks it read on the forum
        JSONArray unread = server.state().getJSONArray("pms").getJSONObject(0).getJSONArray("unread");
        waitFor("conversation 1 opened", () -> unread.length() == 0);
    }
}
