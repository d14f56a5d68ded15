/*
 * Opens thread 102 from the stub forum server and checks the spanned text of a post row:
 * strike-through, video and image spans, and the widths the images load to. `image` finds an
 * `ImageSpan` by its exact source and `loadedWidth` waits for the loader to size it. The first
 * test puts a smiley file into app storage before the thread opens, then overwrites the disk-cache
 * entry of an attachment so that the next showing decodes the replaced bytes. The second test
 * rewrites the post in the server state before opening.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.media.YouTubeSpan;

public class MarkupTest extends ForumTestBase {

    /**
     * Returns the drawable of the first span whose source matches exactly, so a repeated source
     * gives its first place. A missing source throws rather than returning null, so the failure
     * names the image.
     */
    private static Drawable image(Spanned message, String source) {
        for (ImageSpan span : message.getSpans(0, message.length(), ImageSpan.class)) {
            if (source.equals(span.getSource())) return span.getDrawable();
        }
        throw new AssertionError("no image " + source);
    }

    /** Waits until the loader has sized the image and returns its width. */
    private static int loadedWidth(Drawable image) {
        // A drawable that is not yet loaded has zero-width bounds, so polling the width is what
        // tells that loading has finished.
        waitFor("image loaded", () -> image.getBounds().width() > 0);
        return image.getBounds().width();
    }

    @Test
    public void postShowsStoredSmiliesCachedImagesVideoAndStrike() throws Exception {
        // the stored smiley file is 32x32 (the server's smile.gif is 20x20); inline images under
        // 50 px are shown 3.5 times as large, others 1.5 times
        Context app = RuntimeEnvironment.getApplication();
        // Smiley URLs under static/image/smiley map to files under smilies in the files directory,
        // so this copy must exist before the thread opens.
        File stored = new File(app.getFilesDir(), "smilies/default/smile.gif");
        stored.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/forum-server/data/avatar/1.gif"), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);

        ViewthreadActivity activity = ThreadViewTest.open("102");
        waitFor("posts", () -> activity.postAdapter.getCount() == 2);
        Spanned message = ThreadViewTest.message(ThreadViewTest.row(activity, 0));
        String text = message.toString();

        StrikethroughSpan[] strike = message.getSpans(0, text.length(), StrikethroughSpan.class);
        assertEquals(1, strike.length);
        assertEquals("struck", text.substring(message.getSpanStart(strike[0]), message.getSpanEnd(strike[0])));
        assertEquals(1, message.getSpans(0, text.length(), YouTubeSpan.class).length);

        // 32 px stored file, under 50 px, times 3.5 gives 112. This proves that the stored copy
        // won over the server's 20 px file, which would give 70.
        assertEquals(112, loadedWidth(image(message, "static/image/smiley/default/smile.gif")));
        // No stored copy of biggrin exists, so the server's image is used; 70 is 3.5 times 20.
        assertEquals(70, loadedWidth(image(message, "static/image/smiley/default/biggrin.gif")));

        String diagram = "data/attachment/forum/diagram.gif";
        // By the scaling rule above, 140 fits a 40 px image shown at 3.5 times.
        assertEquals(140, loadedWidth(image(message, diagram)));
        // the downloaded copy is kept in the disk cache, and the next showing takes it from there
        DiskLruCache cache = AppController.getInstance().getDiskCache();
        // The cache key is the lowercase MD5 hex of the absolute URL built from scheme, host and
        // the relative path. It must be built the same way the loader builds it, or the lookup
        // misses.
        String key = ForumUtils.md5Hex(ForumUrls.scheme + "://" + ForumUrls.host + "/" + diagram);
        assertTrue(cache.get(key) != null);
        // The entry is overwritten with a different picture and committed before the row is
        // rebound. The loaded width then shows where the bytes came from.
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(Files.readAllBytes(Paths.get("stubs/forum-server/data/attachment/forum/sunset.png")));
        }
        editor.commit();
        Spanned again = ThreadViewTest.message(ThreadViewTest.row(activity, 0));
        // 96 (64 px at 1.5 times) instead of 140 shows the second showing decoded the cached bytes
        // rather than downloading the diagram again.
        assertEquals(96, loadedWidth(image(again, diagram)));
    }

    @Test
    public void sourcelessFramesAndVideosAreSkippedAndARepeatedImageFillsBothPlaces() throws Exception {
        String diagram = "data/attachment/forum/diagram.gif";
        JSONArray threads = server.state().getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getInt("tid") == 102) {
                // Only the second post (index 1) of thread 102 is rewritten. It holds a frame and
                // a video with no source, an image with no src, and the same image twice.
                threads.getJSONObject(i).getJSONArray("posts").getJSONObject(1).put("message", "<iframe width=\"480\"></iframe>"
                        + "<video></video> <img /> twice <img src=\"" + diagram + "\" /> <img src=\"" + diagram + "\" />");
            }
        }
        ViewthreadActivity activity = ThreadViewTest.open("102");
        waitFor("posts", () -> activity.postAdapter.getCount() == 2);
        Spanned message = ThreadViewTest.message(ThreadViewTest.row(activity, 1));
        ImageSpan[] images = message.getSpans(0, message.length(), ImageSpan.class);
        // the sourceless image gets an empty place of its own
        assertEquals(3, images.length);
        // The first span is the sourceless image. The frame and video produce no image span, which
        // is why there are three spans and not five.
        assertEquals(null, images[0].getSource());
        // Both places of the repeated source load to the same width, so the single download
        // reaches both drawables.
        assertEquals(140, loadedWidth(images[1].getDrawable()));
        assertEquals(140, loadedWidth(images[2].getDrawable()));
    }
}
