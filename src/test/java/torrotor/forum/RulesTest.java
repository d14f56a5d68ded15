/*
 * Exercises standalone helpers with Robolectric: time formatting against a forum offset, bitmap
 * sample sizes and MD5 hex, routing of links to the thread or web screen, confinement of smiley
 * lookups to the smiley folder, HTTP form encoding, redirects and cookie scope, and child counts
 * of forum groups. `gmt` and `relative` build the expected and actual time strings. The time test
 * sets a foreign default zone and restores it in a finally block. The HTTP test swaps the forum
 * host the same way. Both keep later tests unaffected.
 */
package torrotor.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import torrotor.forum.adapters.ForumExpandableListAdapter;
import torrotor.forum.media.ForumUtils;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.SmileyLoader;

import tw.torrotor.torrotor.R;

public class RulesTest extends ForumTestBase {

    private static String gmt(String pattern, long seconds) {
        // Formatting in GMT with an English locale gives a fixed-offset clock when the caller adds
        // the offset hours to the seconds. Examples: 0 seconds with pattern HH:mm gives 00:00, and
        // 3600 gives 01:00.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(seconds * 1000));
    }

    /** formatTime "u" for a time `ago` seconds back, retried if the clock ticks during the call. */
    private static String relative(Context c, long ago, long tz) {
        // The clock is read before and after the call. If the second changed in between, the "ago"
        // text may belong to either second, so the call is repeated until both readings agree.
        while (true) {
            long now = ForumUtils.currentTimeSeconds();
            String text = ForumUtils.formatTime(c, now - ago, "u", tz, "yyyy-MM-dd");
            if (ForumUtils.currentTimeSeconds() == now) return text;
        }
    }

    @Test
    public void formatTimeShiftsByTheOffsetAndWordsRecentTimes() {
        Context c = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        // the device's own zone must not move the forum's times
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // A null format gives the same result as "dt", a date and a time.
            assertEquals("1970-01-01 08:00", ForumUtils.formatTime(c, 0, "dt", 9999, null));
            assertEquals("1970-01-01 08:00", ForumUtils.formatTime(c, 0, null, 9999, null));
            // 365 days after the epoch is 1971-01-01, because 1970 has 365 days.
            assertEquals("1971-01-01", ForumUtils.formatTime(c, 365 * 86400, "d", 0, null));
            // 5:07 GMT shifted by an offset of -2 hours reads 03:07.
            assertEquals("03:07", ForumUtils.formatTime(c, 5 * 3600 + 7 * 60, "t", -2, null));
            assertEquals("1970/01", ForumUtils.formatTime(c, 0, "yyyy/MM", 0, null));

            // an offset that puts the forum's clock between 12:00 and 13:00
            long now = ForumUtils.currentTimeSeconds(), tz = 12 - now % 86400 / 3600;
            String hr = c.getString(R.string.hour), ago = c.getString(R.string.before);
            // 7200 s reads as two hours, 2000 s as half an hour, 300 s as five minutes and 30 s in
            // seconds. Only the hour, minute and day forms put a non-breaking space after the
            // number.
            assertEquals("2&nbsp;" + hr + " " + ago, relative(c, 7200, tz));
            assertEquals(c.getString(R.string.half) + hr + " " + ago, relative(c, 2000, tz));
            assertEquals("5&nbsp;" + c.getString(R.string.minute) + " " + ago, relative(c, 300, tz));
            assertEquals("30" + c.getString(R.string.second) + " " + ago, relative(c, 30, tz));
            assertEquals(c.getString(R.string.just_now), relative(c, 0, tz));
            // A time one hour in the future is not worded as relative and falls back to the date
            // format passed as the last argument.
            assertEquals(gmt("yyyy-MM-dd", now + 3600 + tz * 3600), relative(c, -3600, tz));
            // A time exactly one day back gives the "yesterday" word plus the clock time, and two
            // days back gives the day-before-yesterday word.
            assertEquals(c.getString(R.string.yday) + "&nbsp;" + gmt("HH:mm", now - 86400 + tz * 3600), relative(c, 86400, tz));
            assertEquals(c.getString(R.string.byday) + "&nbsp;" + gmt("HH:mm", now - 2 * 86400 + tz * 3600), relative(c, 2 * 86400, tz));
            assertEquals("4&nbsp;" + c.getString(R.string.day) + " " + ago, relative(c, 4 * 86400, tz));
            // Four days back is still counted in days, but ten days back falls back to the plain
            // date.
            assertEquals(gmt("yyyy-MM-dd", now - 10 * 86400 + tz * 3600), relative(c, 10 * 86400, tz));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sampleSizeAndMd5() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A sample size of 4 decodes 4000x3000 to 1000x750, still at least 500 on both sides,
        // whereas 8 would give 500x375.
        assertEquals(4, ForumUtils.calculateInSampleSize(options, 500, 500));
        // When the requested size equals the image size, no downsampling is done.
        assertEquals(1, ForumUtils.calculateInSampleSize(options, 4000, 3000));
        options.outWidth = 1000;
        options.outHeight = 100;
        // The height of 100 is already below the requested 200, so the sample size stays 1 despite
        // the width of 1000.
        assertEquals(1, ForumUtils.calculateInSampleSize(options, 200, 200));

        // `md5Hex` returns 32 lowercase hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ForumUtils.md5Hex(""));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", ForumUtils.md5Hex("The quick brown fox jumps over the lazy dog"));
    }

    @Test
    public void openUrlSendsThreadLinksToTheThreadScreenAndOthersToTheWeb() {
        MainActivity activity = startApp();
        ShadowActivity shadow = shadowOf(activity);
        String base = ForumUrls.scheme + "://" + ForumUrls.host + "/";
        // Each case pairs a link with the tid that the thread screen should receive, or null when
        // the link should open in the web screen with the URL unchanged. The tid comes from a
        // static thread-N page link, a viewthread query or a findpost redirect (ptid). A profile
        // page on the forum host and any foreign-host link go to the web screen.
        String[][] cases = {
                {"thread-101-2-1.html", "101"},
                {base + "forum.php?mod=viewthread&tid=5&page=2", "5"},
                {"forum.php?mod=redirect&goto=findpost&ptid=7&pid=9", "7"},
                {base + "home.php?mod=space&uid=1", null},
                {"http://elsewhere.example/thread-1-1-1.html", null},
        };
        for (String[] c : cases) {
            ForumUtils.openUrl(activity, c[0]);
            Intent intent = shadow.getNextStartedActivity();
            if (c[1] != null) {
                assertEquals(ViewthreadActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(c[1], intent.getStringExtra("tid"));
            } else {
                assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(c[0], intent.getStringExtra("_url"));
            }
        }
        // A javascript: link starts no activity at all.
        ForumUtils.openUrl(activity, "javascript:alert(1)");
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void smileyFilesComeOnlyFromTheSmileyFolder() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File smile = new File(c.getFilesDir(), "smilies/default/smile.gif");
        smile.getParentFile().mkdirs();
        // smile.gif gets one byte, empty.gif gets zero bytes, and secret.gif lies outside the
        // smilies folder.
        Files.write(smile.toPath(), new byte[]{1});
        Files.write(new File(c.getFilesDir(), "smilies/default/empty.gif").toPath(), new byte[0]);
        Files.write(new File(c.getFilesDir(), "secret.gif").toPath(), new byte[]{1});

        // Canonical paths are compared, so any extra path segments in the returned file do not
        // matter.
        assertEquals(smile.getCanonicalPath(), SmileyLoader.getSmileyFile(c, "static/image/smiley/default/smile.gif").getCanonicalPath());
        // A zero-length file counts as missing.
        assertNull(SmileyLoader.getSmileyFile(c, "static/image/smiley/default/empty.gif"));
        // Paths that use `..` to leave the smilies folder return null, even when the target file
        // exists.
        assertNull(SmileyLoader.getSmileyFile(c, "static/image/smiley/../secret.gif"));
        assertNull(SmileyLoader.getSmileyFile(c, "static/image/smiley/default/../../../secret.gif"));
        // Only paths under static/image/smiley are mapped, so an attachment path with the same
        // file name gets nothing.
        assertNull(SmileyLoader.getSmileyFile(c, "data/attachment/forum/smile.gif"));
    }

    @Test
    public void httpHelperEncodesFormsFollowsRedirectsAndScopesCookies() throws Exception {
        logIn("alice", "alice123");
        ContentValues values = new ContentValues();
        // The plus, ampersand, percent sign and non-ASCII letter must all survive form encoding.
        // The server stores the ampersand HTML-escaped, which is why the expected text holds
        // &amp;.
        values.put("message", "1+1=2 & 100% sure, ü");
        HttpHelper.readJson(HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.chatPostUrl, values));
        JSONArray chat = server.state().getJSONArray("chat");
        assertEquals("1+1=2 &amp; 100% sure, ü", chat.getJSONObject(chat.length() - 1).getString("message"));

        HttpURLConnection redirected = HttpHelper.send(HttpHelper.HttpMethod.POST,
                ForumUrls.scheme + "://" + ForumUrls.host + "/forum.php?mod=redirect&goto=findpost&ptid=101&pid=1", null);
        // The POST to the findpost redirect is followed to the thread page, which answers 200 at
        // the shown path.
        assertEquals(200, redirected.getResponseCode());
        assertEquals("/thread-101-1-1.html", redirected.getURL().getPath());

        // image downloads go without the session
        HttpURLConnection fetched = HttpHelper.fetch(HttpHelper.HttpMethod.GET, ForumUrls.forumIndexUrl, null);
        // A member_uid of "0" shows that no session cookie went with the fetch, although alice is
        // logged in.
        assertEquals("0", HttpHelper.readJson(fetched).getJSONObject("Variables").getString("member_uid"));

        // a session cookie from a host other than the forum's is not kept
        HttpHelper.getCookieManager().getCookieStore().removeAll();
        String forumHost = ForumUrls.host;
        ForumUrls.host = "forum.example";
        try {
            ContentValues login = new ContentValues();
            login.put("username", "alice");
            login.put("password", "alice123");
            HttpHelper.readJson(HttpHelper.send(HttpHelper.HttpMethod.POST, ForumUrls.loginUrl, login));
        } finally {
            ForumUrls.host = forumHost;
        }
        assertTrue(HttpHelper.getCookieManager().getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void forumGroupsCountChildrenWithoutTheirHeader() {
        // Each group maps child keys to forum data, and the entry under key -1 is the group's
        // header. Group 0 holds three entries and so two children; group 1 holds only its header
        // and so none.
        LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<String, Object>>> groups = new LinkedHashMap<>();
        LinkedHashMap<Integer, LinkedHashMap<String, Object>> withForums = new LinkedHashMap<>();
        withForums.put(0, new LinkedHashMap<>());
        withForums.put(2, new LinkedHashMap<>());
        withForums.put(-1, new LinkedHashMap<>());
        LinkedHashMap<Integer, LinkedHashMap<String, Object>> empty = new LinkedHashMap<>();
        empty.put(-1, new LinkedHashMap<>());
        groups.put(0, withForums);
        groups.put(1, empty);
        ForumExpandableListAdapter adapter = new ForumExpandableListAdapter(RuntimeEnvironment.getApplication(), groups);
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(0, adapter.getChildrenCount(1));
    }
}
