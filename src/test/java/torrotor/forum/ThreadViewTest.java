/*
 * Robolectric tests of the thread screen opened directly with a thread id: paging and reloading
 * posts, copying and sharing the link, closing by swipe, attachment images and links, the buy
 * button of a paid thread, and an unknown thread. Rows are built through the activity's
 * postAdapter, so they can be checked whether or not they are on screen.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.torrotor.torrotor.R;

public class ThreadViewTest extends ForumTestBase {

    /** Opens the thread screen with the extras a tapped thread row gives it. */
    static ViewthreadActivity open(String tid) {
        // The same tid and _forumname extras that a tapped thread row passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewthreadActivity.class)
                .putExtra("tid", tid).putExtra("_forumname", "General Discussion");
        return Robolectric.buildActivity(ViewthreadActivity.class, intent).setup().get();
    }

    static View row(ViewthreadActivity activity, int position) {
        ListView list = activity.findViewById(R.id.postlist);
        // A null convertView makes the adapter build a fresh row for any position, including rows
        // the list has not laid out.
        return activity.postAdapter.getView(position, null, list);
    }

    static Spanned message(View row) {
        return (Spanned) ((TextView) row.findViewById(R.id.thread_message)).getText();
    }

    @Test
    public void threadShowsPostsPagesOnScrollReloadsAndCopiesItsLink() throws Exception {
        ViewthreadActivity activity;
        synchronized (server) { // the server answers nothing meanwhile: reload is tapped before the first page came, so page 1 comes twice
            activity = open("101");
            shadowOf(activity).clickMenuItem(R.id.reloadPage);
        }
        // The first page is in once at least 15 posts show, even if the duplicate page 1 arrives
        // later.
        waitFor("first page", () -> activity.postAdapter.getCount() >= 15);
        View first = row(activity, 0);
        assertEquals("Welcome to the forum", text(first, R.id.tsubject));
        assertEquals("alice", text(first, R.id.author));
        assertTrue(message(first).toString().startsWith("Welcome to our forum! Please read the rules"));
        assertTrue(text(row(activity, 1), R.id._dateline).startsWith("B1,"));
        // the list's own scroll callbacks fetch pages 2 and 3
        waitFor("all 36 posts", () -> activity.postAdapter.getCount() == 36);
        Set<Object> pids = new HashSet<>();
        // 36 distinct pids over 36 rows shows that page 1, delivered twice, added no duplicate
        // rows.
        for (int i = 0; i < 36; i++) pids.add(activity.postAdapter.getItem(i).get("pid"));
        assertEquals(36, pids.size());

        // User 2 replies to thread 101 on the server; the reload must bring it in as the 37th
        // post.
        server.reply(2, 101, "A reply made meanwhile");
        shadowOf(activity).clickMenuItem(R.id.reloadPage);
        waitFor("reloaded thread with the new reply", () -> activity.postAdapter.getCount() == 37);
        assertEquals("A reply made meanwhile", message(row(activity, 36)).toString());

        shadowOf(activity).clickMenuItem(R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link has the form thread-<tid>-1-1.html on the forum's scheme and host.
        String link = ForumUrls.scheme + "://" + ForumUrls.host + "/thread-101-1-1.html";
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.share);
        // the provider hands the intent to its (package-private) chooser model
        java.lang.reflect.Method model = Class.forName("androidx.appcompat.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        model.setAccessible(true);
        // The chooser model is looked up by the default share history file name, the same key
        // ShareActionProvider uses, to read the intent the menu item set.
        Object chooser = model.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        java.lang.reflect.Method getIntent = chooser.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(chooser);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leftToRightSwipeClosesTheThread() {
        ViewthreadActivity activity = open("102");
        waitFor("posts", () -> activity.postAdapter.getCount() == 2);
        // Swiping left to right on the gesture overlay finishes the screen.
        swipeLeftToRight(activity.findViewById(R.id.gestureOverlayView));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void attachmentsShowAsImagesAndLinksAndAnImageTapZooms() {
        ViewthreadActivity activity = open("401");
        waitFor("posts", () -> activity.postAdapter.getCount() == 2);
        TextView text = row(activity, 0).findViewById(R.id.thread_message);
        Spanned message = (Spanned) text.getText();
        // Thread 401's first post has exactly one inline image, whose source is made absolute with
        // the forum's scheme and host.
        ImageSpan[] images = message.getSpans(0, message.length(), ImageSpan.class);
        assertEquals(1, images.length);
        String imageUrl = ForumUrls.scheme + "://" + ForumUrls.host + "/data/attachment/forum/sunset.png";
        assertEquals(imageUrl, images[0].getSource());
        int linkStart = message.toString().indexOf("manual.txt");
        assertTrue(message.toString().startsWith("Here is a picture and the manual: manual.txt"));
        // The file attachment appears as the text manual.txt with one clickable span, and tapping
        // it opens the attachment URL.
        ClickableSpan[] link = message.getSpans(linkStart, linkStart + 1, ClickableSpan.class);
        assertEquals(1, link.length);
        link[0].onClick(text);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("_url").contains("forum.php?mod=attachment&aid="));

        // The image carries its own clickable span over the same range, and tapping it opens
        // ImageZoomActivity with the image URL.
        ClickableSpan[] imageTap = message.getSpans(message.getSpanStart(images[0]), message.getSpanEnd(images[0]), ClickableSpan.class);
        imageTap[0].onClick(text);
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(imageUrl, zoom.getStringExtra("image_url"));
        ImageZoomActivity zoomActivity = Robolectric.buildActivity(ImageZoomActivity.class, zoom).setup().get();
        ImageView image = zoomActivity.findViewById(R.id.zoom_image);
        // The zoomed bitmap loads asynchronously, so the test waits for it.
        waitFor("zoomed image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void paidThreadBuyButtonOpensThePayPage() throws Exception {
        ViewthreadActivity activity = open("301");
        waitFor("posts", () -> activity.postAdapter.getCount() == 2);
        ViewGroup layer = row(activity, 0).findViewById(R.id.layer_post_first);
        // The buy button is the last child of the first post's layer.
        Button buy = (Button) layer.getChildAt(layer.getChildCount() - 1);
        assertEquals(activity.getString(R.string.buy_thread), buy.getText().toString());
        buy.performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), pay.getComponent().getClassName());
        String pid = "";
        // The pay URL needs the pid of thread 301's first post, taken from the server's state.
        for (int i = 0; i < server.state().getJSONArray("threads").length(); i++) {
            org.json.JSONObject t = server.state().getJSONArray("threads").getJSONObject(i);
            if (t.getInt("tid") == 301) pid = t.getJSONArray("posts").getJSONObject(0).getString("pid");
        }
        assertEquals(ForumUrls.payUrl + "&tid=301&pid=" + pid, pay.getStringExtra("_url"));
    }

    @Test
    public void unknownThreadShowsTheServersMessageAndCloses() {
        ViewthreadActivity activity = open("999");
        // For an unknown tid the server's own message is shown as a toast, and the screen then
        // closes.
        waitFor("message", () -> "The thread does not exist or has been deleted.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("closed", activity::isFinishing);
    }
}
