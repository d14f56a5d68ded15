/*
 * Static helpers for a forum client: time formatting in the forum's offset, image decoding with
 * size sampling and a disk cache, HTML rendering into tappable spans, link routing, and the wiring
 * of a chat editor with sending, upload and smiley panels. renderHtml swaps each link span for a
 * ClickableSpan that calls openUrl, which opens ViewthreadActivity for thread links on the forum
 * host and WebActivity for other URLs. loadDrawable keys its DiskLruCache entry with md5Hex,
 * sniffs the first bytes with detectMimeType and decodes through GifDrawable or
 * decodeSampledBitmap. setupEditor shares static state across callers: the sending flag blocks
 * overlapping posts, and currentTypeId carries the chosen smiley category into the query run after
 * that category's download finishes.
 */
package torrotor.forum.media;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import torrotor.forum.AppController;
import torrotor.forum.ChatFragment;
import torrotor.forum.ForumUrls;
import torrotor.forum.ImageZoomActivity;
import torrotor.forum.ItemListView;
import torrotor.forum.LoginFragment;
import torrotor.forum.MainActivity;
import torrotor.forum.TwoWayGridView;
import torrotor.forum.ViewthreadActivity;
import torrotor.forum.WebActivity;
import torrotor.forum.markup.ApiDatabaseHelper;
import torrotor.forum.markup.HtmlTagHandler;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.SmileyLoader;
import torrotor.forum.net.UserSession;
import torrotor.forum.upload.PostUploadTask;

import c.c.a.a.a.o;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;

import tw.torrotor.torrotor.R;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class ForumUtils {
    /**
     * Id of the smiley category last tapped in the editor; it is written by the category click
     * handler and read later, when the smiley download finishes, to pick which smilies to list.
     */
    public static String currentTypeId = "";

    /**
     * Renders each byte as two lowercase hex digits. The enhanced for widens each byte to int with
     * sign extension, so masking with 0xFF brings it back to 0..255: byte -1 becomes 0xFF and
     * prints "ff", and byte 10 prints "a", padded to "0a".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int aByte : bytes) {
            String hexStr = Integer.toHexString(0xFF & aByte);
            if (hexStr.length() == 1) sb.append('0');
            sb.append(hexStr);
        }
        return sb.toString();
    }

    /**
     * Returns a power-of-two shrink factor for BitmapFactory. For a 4000x3000 image and a
     * 1000x1000 request, the halves are 2000 and 1500; at factor 1 both exceed 1000, so it doubles
     * to 2; at 2 the height gives 750, which stops the loop, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in either dimension keeps factor 1 and is decoded at
        // full size.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes so that a large image is never allocated at full resolution when a
     * smaller one will do.
     */
    public static Bitmap decodeSampledBitmap(byte[] image, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills only outWidth and outHeight in options and
        // allocates no pixels, which calculateInSampleSize needs next.
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // The flag must be cleared before the second pass, or it would return no bitmap again.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    /**
     * Turns a Unix time in seconds into display text after shifting it by tz_offset hours;
     * format_string chooses between the "dt", "d" and "t" presets, a custom SimpleDateFormat
     * pattern, or "u" for relative text, where date_format_string sets the pattern used for older
     * times.
     */
    public static String formatTime(final Context context, final long time, String format_string, final long tz_offset, String date_format_string) {
        final String format_dt = "yyyy-MM-dd" + " " + "HH:mm";
        final String format_d = "yyyy-MM-dd";
        final String format_t = "HH:mm";
        // A tz_offset of 9999 is replaced by 8; the hours are then turned into seconds, so an
        // offset of 2 yields 7200.
        final long tz_offset_in_seconds = 3600 * (tz_offset == 9999 ? 8 : tz_offset);

        // Every later comparison and format works on this shifted value, and formatTimestamp
        // prints it as GMT so that the device's own zone adds nothing on top.
        long timeAddTz = time + tz_offset_in_seconds;

        // An empty or null code falls back to the full date-and-time preset.
        if (format_string == null || format_string.isEmpty()) {
            format_string = "dt";
        }

        // Map the short format codes to date patterns; any other value is used as given.
        String date_format;
        if (format_string == null || format_string.isEmpty() || format_string.equalsIgnoreCase("dt")) {
            date_format = format_dt;
        } else if (format_string.equalsIgnoreCase("d")) {
            date_format = format_d;
        } else if (format_string.equalsIgnoreCase("t")) {
            date_format = format_t;
        } else {
            date_format = format_string;
        }

        // "u" produces a relative description such as "3 hours before"
        if (date_format.equalsIgnoreCase("u")) {
            // Start of the current day in the shifted clock, found by subtracting the remainder of
            // a day: a shifted now of 100000 gives 100000 - 13600 = 86400.
            final long todaytimestamp = tz_offset_in_seconds + currentTimeSeconds() - ((tz_offset_in_seconds + currentTimeSeconds()) % 86400L);
            String textformat = (date_format_string == null || date_format_string.isEmpty()) ? format_dt : date_format_string;
            final String dayString = formatTimestamp(textformat, timeAddTz);
            // Seconds elapsed between the shifted time and the shifted now; it is negative for a
            // time in the future.
            final long dt_seconds = tz_offset_in_seconds + currentTimeSeconds() - timeAddTz;
            // Whole days between the time and the start of today; the long division has already
            // truncated before Math.round sees it.
            long dt_days = Math.round((todaytimestamp - timeAddTz) / 86400L);

            // Times that fall within today get an elapsed-time text, picked by thresholds of one
            // hour, half an hour and one minute.
            if (timeAddTz >= todaytimestamp) {
                // Integer division truncates the count: 5400 seconds passes the hour test and
                // prints 1, not 1.5.
                if (dt_seconds > 3600) {
                    // Output is HTML text; for dt_seconds = 7200 this gives "2&nbsp;" followed by
                    // the hour and before strings.
                    return Math.round(dt_seconds / 3600) + "&nbsp;" + context.getString(R.string.hour) + " " + context.getString(R.string.before);
                } else if (dt_seconds > 1800) {
                    return context.getString(R.string.half) + context.getString(R.string.hour) + " " + context.getString(R.string.before);
                } else if (dt_seconds > 60) {
                    return Math.round(dt_seconds / 60) + "&nbsp;" + context.getString(R.string.minute) + " " + context.getString(R.string.before);
                } else if (dt_seconds > 0) {
                    return dt_seconds + context.getString(R.string.second) + " " + context.getString(R.string.before);
                } else if (dt_seconds == 0) {
                    return context.getString(R.string.just_now);
                } else {
                    return dayString;
                }
            } else if (dt_days < 7) {
                if (dt_days == 0) {
                    return context.getString(R.string.yday) + "&nbsp;" + formatTimestamp("HH:mm", timeAddTz);
                } else if (dt_days == 1) {
                    return context.getString(R.string.byday) + "&nbsp;" + formatTimestamp("HH:mm", timeAddTz);
                } else {
                    // Adds one because dt_days counts whole days before the start of today:
                    // dt_days 3 prints "4" days before.
                    return (dt_days + 1) + "&nbsp;" + context.getString(R.string.day) + " " + context.getString(R.string.before);
                }
            } else {
                // A week or more back shows the full date in textformat.
                return dayString;
            }
        } else {
            // Non-relative codes just format the shifted value: time 0 with tz_offset 8 becomes
            // 28800 and prints "08:00" under the "t" preset.
            return formatTimestamp(date_format, timeAddTz);
        }
    }

    /**
     * Returns the installed version code, or 1 when the package manager cannot find this app's own
     * package.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    /**
     * Formats a numeric string of Unix seconds as year-month-day; a non-numeric string makes
     * Long.valueOf throw NumberFormatException.
     */
    public static String formatDate(String timestamp) {
        Long ts = Long.valueOf(timestamp);
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // Seconds are multiplied into milliseconds; the Calendar keeps the device's default time
        // zone, unlike formatTimestamp, which forces GMT.
        cal.setTimeInMillis(ts * 1000);
        String date = DateFormat.format("yyyy-MM-dd", cal).toString();
        return date;
    }

    /**
     * Picks the external cache directory when external storage is mounted or built in, and the
     * internal cache directory otherwise, then joins the name onto it.
     */
    public static File getExternalCacheFile(Context context, String name) {
        String cachePath = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) ? context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
        // Only builds the path; nothing is created on disk.
        return new File(cachePath + File.separator + name);
    }

    /**
     * Maps the URL's file extension to a MIME type through MimeTypeMap, returning null when no
     * type is known for that extension.
     */
    public static String getMimeType(String url) {
        String ret = null;
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext != null) {
            ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return ret;
    }

    /**
     * The timestamp already holds the forum's offset (formatTime adds it), so it is shown as GMT,
     * whatever the device's zone.
     */
    public static String formatTimestamp(String format, long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The timestamp is in seconds, so it is scaled to milliseconds for Date.
        return dateFormat.format(new Date(timestamp * 1000));
    }

    /**
     * Returns the value of the first key in R.raw.magicmimes that equals the start of fileData, or
     * an empty string when nothing matches or the resource cannot be read.
     */
    public static String detectMimeType(Context ctx, byte[] fileData) {
        // Compares the leading bytes against the magic numbers listed in R.raw.magicmimes
        String mimeType = "";

        Properties properties = new Properties();

        try {
            // The table is reread from resources on every call; nothing is kept between calls.
            InputStream is = ctx.getResources().openRawResource(R.raw.magicmimes);
            properties.load(is);
            is.close();
        } catch (IOException e1) {

            return mimeType;
        }


        // Properties is a Hashtable, so keys come in hash order rather than file order, and if two
        // keys could both match, which one wins depends on that order.
        Enumeration<?> magicKeys = properties.keys();
        while (magicKeys.hasMoreElements()) {
            String magicNumbers = (String) magicKeys.nextElement();
            String startBytes;

            // Each key's length decides how many leading bytes are compared, so fileData must be
            // at least as long as the longest key tried, or arraycopy throws
            // IndexOutOfBoundsException.
            byte[] fileStartAsArray = new byte[magicNumbers.length()];
            System.arraycopy(fileData, 0, fileStartAsArray, 0, fileStartAsArray.length);

            // The bytes are turned into text with the platform default charset before being
            // compared with the key.
            startBytes = new String(fileStartAsArray);

            if (magicNumbers.equals(startBytes)) {
                mimeType = properties.getProperty(magicNumbers);
                System.out.println("Mime Found! " + mimeType);
                break;
            } else {
                System.out.println("trying " + magicNumbers + " == " + startBytes);
            }
        }

        return mimeType;
    }

    /**
     * Returns the MD5 digest of the message as 32 lowercase hex characters; the bytes come from
     * the platform default charset.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        // If MD5 is unavailable, the decimal String.hashCode is used instead, which can start with
        // a minus sign.
        return String.valueOf(message.hashCode());
    }

    /**
     * Hides the soft keyboard using the window token of the activity's focused view when there is
     * one, and otherwise the token of editText, which must then be non-null.
     */
    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm;

        if (context instanceof Activity) {
            View focus = ((Activity) context).getCurrentFocus();
            if (focus != null) {
                imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else {
            imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Looks through the running services reported by ActivityManager and returns true at the first
     * one whose class name equals serviceClass's name.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags, so a tap goes through
     * openUrl and can stay inside the app instead of using the default URL handling.
     */
    protected static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final Context context) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                // String.replace is literal, not a regex, so this strips each occurrence of the
                // four characters backslash, backslash, dollar sign, zero from the link.
                url = url.replace("\\\\$0", "");
                openUrl(context, url);
            }
        };
        // Start, end and flags are read before the span is removed, because a removed span reports
        // -1 for its positions.
        strBuilder.removeSpan(span);
        strBuilder.setSpan(clickable, start, end, flags);
    }


    /**
     * Opens the URL in WebActivity for a result with request code 1005, with redirectAfterLogon
     * set; javascript: links are ignored.
     */
    public static void openInWebActivity(Activity activity, String url) {
        if (url.startsWith("javascript:")) {
            return;
        }
        if (!url.matches("^(https?\\:\\/\\/).*$")) {
            url = ForumUrls.scheme + "://" + ForumUrls.host + "/" + url;
        }
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("_url", url);
        intent.putExtra("redirectAfterLogon", true);
        activity.startActivityForResult(intent, 1005);
    }

    /**
     * Routes a link: forum thread links open ViewthreadActivity with a tid extra, and any other
     * link, including unmatched forum pages, opens WebActivity. Unlike openInWebActivity, it
     * starts activities without asking for a result.
     */
    public static void openUrl(Context context, String url) {
        if (url.startsWith("javascript:")) {
            return;
        }
        if (!url.matches("^(https?\\:\\/\\/).*$")) {
            url = ForumUrls.scheme + "://" + ForumUrls.host + "/" + url;
        }
        Uri uri = Uri.parse(url);
        if ((uri.getHost().contains(ForumUrls.host))
                || uri.getHost().contains(ForumUrls.host.replace("www.", ""))) {
            String path = uri.getPath();

            // For forum.php, mod=redirect takes its thread id from ptid and mod=viewthread takes
            // it from tid; when the required parameter is absent, the link falls through to the
            // web view.
            if (path.matches("^.*\\/forum.php$")) {
                String mod = uri.getQueryParameter("mod");
                if (mod != null && mod.equalsIgnoreCase("redirect")) {
                    if (uri.getQueryParameter("ptid") != null) {
                        Intent intent = new Intent(context, ViewthreadActivity.class);
                        intent.putExtra("tid", uri.getQueryParameter("ptid"));
                        context.startActivity(intent);
                        return;
                    }
                }
                if (mod != null && mod.equalsIgnoreCase("viewthread")) {
                    if (uri.getQueryParameter("tid") != null) {
                        Intent intent = new Intent(context, ViewthreadActivity.class);
                        intent.putExtra("tid", uri.getQueryParameter("tid"));
                        context.startActivity(intent);
                        return;
                    }
                }
            } else if (path.matches("^.*\\/thread-\\d+-\\d+-\\d+\\.html$")) {
                Pattern regex = Pattern.compile("^.*\\/thread-(\\d+)-(\\d+)-(\\d+)\\.html$");
                Matcher regexMatcher = regex.matcher(path);
                if (regexMatcher.find()) {
                    Intent intent = new Intent(context, ViewthreadActivity.class);
                    intent.putExtra("tid", regexMatcher.group(1));
                    context.startActivity(intent);
                    return;
                }
            }
        }
        // Reached by every link that no branch above returned for.
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("_url", url);
        context.startActivity(intent);
    }

    /**
     * Builds a Drawable from image bytes, returning null when the bytes are empty or location is
     * null. location serves as the cache key source and as a fallback for guessing the type from
     * its extension; limit holds the target width and height for bitmap sampling.
     */
    public static Drawable loadDrawable(Context context, String location, byte[] image, int[] limit, Boolean saveToCache) throws IOException {

        if (image.length > 0 && location != null) {

            // The raw bytes are stored under md5Hex(location) before decoding, so the cache entry
            // is written even if decoding later fails.
            if (saveToCache) { //write to disk cache
                String key = ForumUtils.md5Hex(location);
                DiskLruCache disk_cache = AppController.getInstance().getDiskCache();
                // DiskLruCache returns a null editor while another edit of the same key is open;
                // the write is then skipped and flush still runs.
                DiskLruCache.Editor editor = disk_cache.edit(key);
                if (editor != null) {
                    OutputStream out = editor.newOutputStream(0);
                    int bytesRead;
                    // Writes in blocks of up to 8192 bytes: a 20000-byte image goes out as 8192,
                    // 8192 and 3616.
                    for (int offset = 0; offset < image.length; offset += 8192) {
                        if (image.length - offset < 8192) bytesRead = image.length - offset;
                        else bytesRead = 8192;
                        out.write(image, offset, bytesRead);
                    }
                    out.close();
                    editor.commit();
                }
                disk_cache.flush();
            }
            // Only the first 32 bytes are sniffed, so the image must hold at least 32 bytes or
            // arraycopy throws.
            byte[] b = new byte[32];
            System.arraycopy(image, 0, b, 0, 32);
            String fileType = detectMimeType(context, b);
            Drawable d;
            // A magic-number match on GIF wins; otherwise the type comes from the location's
            // extension, which may be null.
            if (fileType != null && fileType.contains("gif")) {
                fileType = "gif";
            } else {
                fileType = getMimeType(location);
            }
            if (fileType != null && (fileType.equalsIgnoreCase("image/gif") || fileType.contains("gif"))) {
                try {
                    // GIFs are kept animated; if the data cannot be parsed as GIF, it is decoded
                    // again as a sampled still bitmap.
                    return new GifDrawable(image);
                } catch (GifIOException e) {
                    Bitmap bitmap = decodeSampledBitmap(image, limit[0], limit[1]);
                    d = new BitmapDrawable(Resources.getSystem(), bitmap);
                }
            } else {
                Bitmap bitmap = decodeSampledBitmap(image, limit[0], limit[1]);
                d = new BitmapDrawable(Resources.getSystem(), bitmap);
            }
            // Bounds are set to the intrinsic size because ImageSpan and similar users draw within
            // the bounds rather than measuring the drawable.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        } else return null;
    }

    /**
     * Parses the HTML with loader as the image getter and HtmlTagHandler for extra tags, makes
     * each link and each image tappable, puts the result into tv and returns it.
     */
    protected static Spannable renderHtml(TextView tv, HtmlImageLoader loader, String html, final Context context) {
        // Null input renders as empty text rather than failing inside Html.fromHtml.
        if (html == null) html = "";
        Spanned sp = Html.fromHtml(html,
                loader,
                new HtmlTagHandler(context, tv));
        if (sp == null) return null;
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sp);
        // The array is collected before the loop because makeLinkClickable removes and adds spans
        // on the same builder.
        URLSpan[] spans = strBuilder.getSpans(0, sp.length(), URLSpan.class);
        for (URLSpan span : spans) {
            makeLinkClickable(strBuilder, span, context);
        }

        // Each image gets a ClickableSpan over the same range, so a tap opens ImageZoomActivity
        // with the image's source URL; the ImageSpan stays in place and still draws the picture.
        ImageSpan[] imageSpans = strBuilder.getSpans(0, strBuilder.length(), ImageSpan.class);
        for (final ImageSpan imageSpan : imageSpans) {
            final String source = imageSpan.getSource();
            int start = strBuilder.getSpanStart(imageSpan);
            int end = strBuilder.getSpanEnd(imageSpan);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, ImageZoomActivity.class);
                    intent.putExtra("image_url", source);
                    context.startActivity(intent);
                }
            };
            strBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The spans only react to taps when tv has LinkMovementMethod, which renderClickableHtml
        // sets first.
        tv.setText(strBuilder);
        return strBuilder;
    }

    public static void init(Context context) {

    }

    /**
     * Sets the movement method before rendering so the ClickableSpans created by renderHtml
     * receive taps.
     */
    public static Spannable renderClickableHtml(final Context context, TextView tv, String html) {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return renderHtml(tv, new HtmlImageLoader(tv, context), html, context);
    }

    /**
     * Static, so one flag covers every editor wired by setupEditor: while a post is in flight,
     * further taps on send do nothing until the worker thread clears it.
     */
    private static Boolean sending = false;

    /**
     * Does nothing for a logged-in user; otherwise it offers cancel and login in a bottom popup,
     * or shows a plain message dialog when the activity has no main_area view.
     */
    public static void showLoginPopup(final FragmentActivity activity) {
        if (!UserSession.isLoggedIn()) {
            final PopupWindow p;
            final View popupView = activity.getLayoutInflater().inflate(R.layout.popup_bottom_menu, null);
            // The popup is focusable and ignores outside touches, so it stays open until one of
            // its two buttons is tapped.
            p = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            p.setTouchable(true);
            p.setOutsideTouchable(false);
            popupView.findViewById(R.id.cmdCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p.dismiss();
                }
            });
            popupView.findViewById(R.id.cmdLogin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p.dismiss();
                    final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.abc_fade_out);
                    // Login swaps LoginFragment into main_area, sliding in from the bottom.
                    transaction.replace(R.id.main_area, new LoginFragment());
                    transaction.commit();
                }
            });
            View view = activity.findViewById(R.id.main_area);
            if (view != null) {
                // The popup is anchored to the parent of main_area and centered within it.
                p.showAtLocation((View) view.getParent(), Gravity.CENTER, 0, 0);
            } else {
                new AlertDialog.Builder(activity)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(R.string.notlogged)
                        .create().show();
            }

            return;
        }
    }

    /**
     * Drops the "&getstream=yes" parameter from an attachment link, then routes the result through
     * openUrl.
     */
    public static void openAttachment(final FragmentActivity context, final View view, String _url) {
        if (_url.contains("getstream=yes")) _url = _url.replace("&getstream=yes", "");
        openUrl(context, _url);
    }

    /**
     * Current Unix time in whole seconds, truncated, the same unit formatTime compares against.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Wires an editor screen: with editText, the send button posts its text; with view, an
     * editor_sublayer enables the upload button, the smiley category strip, the smiley grid and
     * the toggle that shows or hides them. activity must be a FragmentActivity whenever view is
     * non-null, because it is cast.
     */
    public static void setupEditor(final Activity activity,
                                   final Fragment fragment,
                                   final View view,
                                   final EditText editText,
                                   final String sendUrl) {
        if (editText != null) {
            editText.setVisibility(View.VISIBLE);
            view.findViewById(R.id.cmdSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whitespace-only text is refused with a toast before any network work.
                    if (editText.getText().toString().trim().length() == 0) {
                        Toast.makeText(activity, R.string.content_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Checked and set on the UI thread, so two quick taps cannot both start a
                    // post.
                    if (sending) return;
                    sending = true;
                    Toast.makeText(activity, activity.getResources().getString(R.string.toast_pmpost_message), Toast.LENGTH_SHORT).show();
                    // The POST runs off the UI thread; every view update from it goes back through
                    // runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ContentValues params = new ContentValues();
                                params.put("message", editText.getText().toString());
                                // The formhash from the session goes along with the message on
                                // each post.
                                params.put("formhash", UserSession.getFormhash());
                                HttpURLConnection connection = HttpHelper.send(HttpHelper.HttpMethod.POST, sendUrl, params);
                                // Any status other than 200 is turned into an IOException so it
                                // reaches the shared network-error path.
                                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    throw new IOException();
                                }
                                JSONObject jsonResult = HttpHelper.readJson(connection);
                                // A JSON body with error set to true shows its error_msg and keeps
                                // the text; any other reply counts as success and clears the
                                // editor.
                                if (jsonResult.has("error") && jsonResult.getBoolean("error")) {
                                    final String errorMessage = jsonResult.getString("error_msg");
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            editText.setText("");
                                        }
                                    });
                                }
                            } catch (JSONException | IOException e) {
                                // Bad JSON and network failures look the same to the user.
                                HttpHelper.showNetworkError(activity);
                            } finally {
                                // Cleared in finally so that a failed post never leaves sending
                                // stuck on.
                                sending = false;
                            }
                        }
                    }).start();
                }
            });
        }
        if (view != null) {
            final FragmentActivity fractivity = (FragmentActivity) activity;
            final RelativeLayout subLayer = view.findViewById(R.id.editor_sublayer);
            if (subLayer != null) {
                view.findViewById(R.id.cmdUpload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UserSession.isLoggedIn()) {
                            o dialog = new o(fractivity);
                            dialog.s(new o.h() {
                                @Override
                                public void a(String filename, File file) {
                                    // The callback given here starts a PostUploadTask on the
                                    // chosen file's absolute path.
                                    PostUploadTask task = new PostUploadTask(fractivity);
                                    String target = file.getAbsolutePath();
                                    task.execute(new String[]{target});
                                }
                            });
                            dialog.t(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.cancel();
                                }
                            });
                            dialog.b();
                            dialog.p();
                        } else {
                            // Logged-out users get the same cancel-or-login popup as
                            // showLoginPopup, anchored to the parent of main_area.
                            final PopupWindow p;
                            final View popupView = activity.getLayoutInflater().inflate(R.layout.popup_bottom_menu, null);
                            p = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                            p.setTouchable(true);
                            p.setOutsideTouchable(false);
                            popupView.findViewById(R.id.cmdCancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    p.dismiss();
                                }
                            });
                            popupView.findViewById(R.id.cmdLogin).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    p.dismiss();
                                    final FragmentTransaction transaction = fractivity.getSupportFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.abc_fade_out);
                                    transaction.replace(R.id.main_area, new LoginFragment());
                                    transaction.commit();
                                }
                            });
                            p.showAtLocation((View) fractivity.findViewById(R.id.main_area).getParent(), Gravity.CENTER, 0, 0);
                        }
                    }
                });
                if (fractivity != null) {
                    final TwoWayGridView iconWidgetArea = view.findViewById(R.id.icon_widget_area);
                    final ApiDatabaseHelper apiHelper = new ApiDatabaseHelper(activity);
                    final SQLiteDatabase db = apiHelper.getReadableDatabase();
                    // id is aliased to _id because CursorAdapter requires a column named _id;
                    // categories come highest displayorder first.
                    final Cursor smileyTypeCursor = db.rawQuery("SELECT id as _id, * FROM smiliestype ORDER BY displayorder DESC", null);
                    // cursor adapter for categories
                    CursorAdapter smileyTypeCursorAdapter = new CursorAdapter(activity, smileyTypeCursor, false) {
                        @Override
                        public void bindView(View view, Context context, Cursor cursor) {
                            ImageView iconView = view.findViewById(android.R.id.icon);
                            // Each category's icon is the first non-empty file found in its folder
                            // under files/smilies; a category whose folder is missing or empty
                            // keeps a blank icon.
                            File iconDir = new File(context.getFilesDir(), "/smilies/" + cursor.getString(cursor.getColumnIndexOrThrow("directory")) + "/");
                            if (!iconDir.isDirectory()) return;
                            File[] files = iconDir.listFiles();
                            File iconFile = null;
                            for (File file : files) {
                                if (file.isFile() && file.length() > 0) {
                                    iconFile = file;
                                    break;
                                }
                            }
                            if (iconFile == null) return;
                            try {
                                InputStream inputStream = new FileInputStream(iconFile);
                                byte[] buffer = new byte[inputStream.available()];
                                inputStream.read(buffer, 0, inputStream.available());
                                inputStream.close();
                                // Decoded through loadDrawable without caching, sampled toward
                                // 50x50 and then drawn at exactly 50x50.
                                Drawable d = ForumUtils.loadDrawable(context, iconFile.getAbsolutePath(), buffer, new int[]{50, 50}, false);
                                if (d != null) d.setBounds(0, 0, 50, 50);
                                iconView.setImageDrawable(d);
                            } catch (IOException e) {

                            }
                        }

                        @Override
                        public View newView(Context context, Cursor cursor, ViewGroup parent) {
                            LayoutInflater inflater = LayoutInflater.from(context);
                            return inflater.inflate(R.layout.tab_indicator, parent, false);
                        }
                    };
                    // The strip keeps smileyTypeCursor, which the click handler below repositions
                    // to read the tapped row.
                    iconWidgetArea.setAdapter(smileyTypeCursorAdapter);
                    final GridView iconArea = view.findViewById(R.id.icon_area);
                    iconWidgetArea.setOnItemClickListener(new ItemListView.ItemClickListener() {
                        @Override
                        public void onItemClick(ItemListView<?> parent, View view, int position, long id) {
                            // The tapped grid position maps straight to the cursor row; a position
                            // the cursor cannot reach is ignored.
                            if (!smileyTypeCursor.moveToPosition(position)) return;
                            // Stored in the static field so the query that runs after the download
                            // picks up this category.
                            currentTypeId = smileyTypeCursor.getString(smileyTypeCursor.getColumnIndexOrThrow("id"));
                            // The current fragment of MainActivity must be a ChatFragment; a null
                            // fragment stops here before any download starts.
                            ChatFragment chatFragment = (ChatFragment) ((MainActivity) fractivity).currentFragment();
                            if (chatFragment == null) return;
                            SmileyLoader smileyLoader = chatFragment.getSmileyLoader();
                            // The finish callback is set before startDownload below, so a download
                            // that completes quickly still triggers the grid refresh.
                            smileyLoader.setOnFinish(new Runnable() {
                                @Override
                                public void run() {
                                    fractivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SQLiteDatabase smDb = apiHelper.getReadableDatabase();
                                            // The smilies of the current category are listed in id
                                            // order; currentTypeId is read when the download
                                            // finishes, so a later tap on another category changes
                                            // what is shown.
                                            Cursor smilesCursor = smDb.rawQuery("SELECT id as _id, * FROM smilies WHERE typeid = ? ORDER BY id ASC", new String[]{String.valueOf(currentTypeId)});
                                            CursorAdapter smilesGridCursorAdapter = new CursorAdapter(fractivity, smilesCursor, false) {
                                                @Override
                                                public void bindView(View view, Context context, Cursor cursor) {
                                                    // Smileys are tried as animated GIFs first, then as
                                                    // plain bitmaps; a missing or empty file leaves the
                                                    // cell blank.
                                                    final ImageView smileyView = view.findViewById(R.id.smiley_view);
                                                    final File smileyFile = new File(context.getFilesDir(),
                                                            "/smilies/" + cursor.getString(cursor.getColumnIndexOrThrow("image")));
                                                    if (!smileyFile.exists() || smileyFile.length() <= 0) return;
                                                    try {
                                                        GifDrawable data = new GifDrawable(smileyFile);
                                                        smileyView.setImageDrawable(data);
                                                    } catch (IOException e) {
                                                        // get the file's bitmap given the supplied absolute path
                                                        try (FileInputStream smileyStream = new FileInputStream(smileyFile)) {
                                                            Bitmap smileyBitmap = BitmapFactory.decodeStream(smileyStream);
                                                            // if we have a valid bitmap, then set it as the image resource
                                                            if (smileyBitmap != null) {
                                                                smileyView.setImageBitmap(smileyBitmap);
                                                            }
                                                        } catch (IOException ioException) {

                                                        }
                                                    }
                                                }

                                                @Override
                                                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                                                    LayoutInflater inflater = LayoutInflater.from(context);
                                                    return inflater.inflate(R.layout.listview_smiley, parent, false);
                                                }
                                            };
                                            // The cursor of the category shown before is closed
                                            // once its adapter is replaced.
                                            ListAdapter shownAdapter = iconArea.getAdapter();
                                            iconArea.setAdapter(smilesGridCursorAdapter);
                                            if (shownAdapter instanceof CursorAdapter) ((CursorAdapter) shownAdapter).getCursor().close();
                                            iconArea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // Reads the tapped row, skipping the move when the
                                                    // cursor already sits on that position.
                                                    if (smilesCursor.getPosition() == position || smilesCursor.moveToPosition(position)) {
                                                        String code = smilesCursor.getString(smilesCursor.getColumnIndexOrThrow("code"));
                                                        EditText chatText = activity.findViewById(R.id.editor_message);
                                                        // The smiley code is appended to editor_message with
                                                        // every slash and backslash removed, so a code
                                                        // written as "x\/y" is inserted as "xy".
                                                        if (chatText != null)
                                                            chatText.setText(chatText.getText() + code.replaceAll("[\\\\\\/]", ""));
                                                    }
                                                }
                                            });
                                            smDb.close();
                                        }
                                    });
                                }
                            });
                            smileyLoader.startDownload();
                        }
                    });
                    db.close();
                }
                // Shows or hides the smiley panel, switching between VISIBLE and GONE so the
                // hidden panel takes no space.
                view.findViewById(R.id.cmdSmilies).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subLayer.setVisibility(subLayer.getVisibility() == View.VISIBLE ?
                                View.GONE : View.VISIBLE);
                    }
                });
            }
        }
    }
}
