/*
 * Extends Html.fromHtml with handling for strike, iframe and video tags, turning them into spans
 * on the text being built. Strike sets a zero-length marker span at the opening tag and replaces
 * it with a real StrikethroughSpan at the closing tag. Iframe and video read the tag's src
 * attribute from the parser's private fields by reflection and append a one-space placeholder.
 * They cover that placeholder with a play or download image and a clickable span that opens the
 * link or the attachment. The TextView passed in is handed to each media span and to the
 * attachment opener.
 */
package torrotor.forum.markup;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import torrotor.forum.media.ForumUtils;
import torrotor.forum.media.YouTubeSpan;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

import tw.torrotor.torrotor.R;

public class HtmlTagHandler implements Html.TagHandler {
    private final Context context;
    private TextView textView;

    public HtmlTagHandler(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    /**
     * Scans from the end so the most recently opened marker wins, which pairs nested tags of the
     * same kind innermost-first; only spans flagged SPAN_MARK_MARK count, and null means none was
     * found.
     */
    private Object findLastSpan(Editable text, Class clazz) {
        Object[] spans = text.getSpans(0, text.length(), clazz);

        if (spans.length == 0) {
            return null;
        } else {
            for (int i = spans.length; i > 0; i--) {
                if (text.getSpanFlags(spans[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return spans[i - 1];
                }
            }
        }
        return null;
    }

    private void handleIframe(boolean opening, Editable output, XMLReader xmlReader) {
        // len is the output length before this tag's placeholder, so the spans below start at the
        // placeholder.
        final int len = output.length();
        String src;
        try {
            // read the tag's attributes through reflection
            HashMap<String, String> attrs = new HashMap<>();
            // The parser's private fields are read by name; if any is absent, inaccessible or
            // null, the catch below drops the tag silently.
            Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
            elementField.setAccessible(true);
            Object element = elementField.get(xmlReader);
            Field attsField = element.getClass().getDeclaredField("theAtts");
            attsField.setAccessible(true);
            Object atts = attsField.get(element);
            Field dataField = atts.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            String[] data = (String[]) dataField.get(atts);
            Field lengthField = atts.getClass().getDeclaredField("length");
            lengthField.setAccessible(true);
            int attrCount = (Integer) lengthField.get(atts);

            for (int i = 0; i < attrCount; ++i) {
                // SAX AttributesImpl keeps five strings per attribute (URI, local name, qualified
                // name, type, value), so slot 1 is the name and slot 4 the value.
                attrs.put(data[i * 5 + 1], data[i * 5 + 4]);
            }
            src = attrs.get("src");
        } catch (IllegalAccessException | NoSuchFieldException | NullPointerException e) {
            return;
        }
        if (opening) {
            // Like a missing parser field, a missing src skips the tag without any output.
            if (src == null) return;
            output.append(" ");
            if (!src.matches("^https?://.*$")) {
                src = "http:" + src;
            }
            try {
                // only validates the URL
                new URL(src);
            } catch (MalformedURLException e) {
                // An unparsable URL returns after the space was appended, which leaves a bare
                // space in the text.
                return;
            }

            int end;
            ClickableSpan rs;
            // Facebook video embeds get their URL as visible link text instead of an image.
            Pattern embedUrlPattern = Pattern.compile("^https?://(www\\.)?facebook\\.com/video/embed\\?video_id=(\\d+)$");
            Matcher embedUrlMatcher = embedUrlPattern.matcher(src);
            if (embedUrlMatcher.find()) {
                output.append(src); // show the URL itself as a clickable link
                end = output.length(); // the space and the URL
                final String url = src;
                rs = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        ForumUtils.openUrl(context, url);
                    }
                };
            } else {
                end = len + 1; // one character span
                YouTubeSpan s = new YouTubeSpan(context, textView, R.drawable.ic_video_play, ImageSpan.ALIGN_BASELINE, src);
                // The image and clickable spans share the single placeholder character, so tapping
                // the play icon opens the source URL.
                output.setSpan(s, len, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final String url = src;
                rs = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        ForumUtils.openUrl(context, url);
                    }
                };
            }
            // In the Facebook case the clickable span covers the space and the appended URL;
            // otherwise it covers just the placeholder.
            output.setSpan(rs, len, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // wrap it in video spans
            Object obj = findLastSpan(output, ImageSpan.class);
            // finish the ImageSpan we started earlier
            int pos = output.getSpanStart(obj);
            output.removeSpan(obj);
            // The marker is replaced only when text lies between its start and the current end; an
            // empty range gets no span.
            if (pos != len) {
                output.setSpan(new YouTubeSpan(context, textView, R.drawable.ic_video_play, ImageSpan.ALIGN_BASELINE, src),
                        pos, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // "strike" matches in any letter case, but "s" only in lower case; any other unknown tag
        // is ignored.
        if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
            handleStrike(opening, output);
        } else if (tag.equalsIgnoreCase("iframe")) {
            handleIframe(opening, output, xmlReader);
        } else if (tag.equalsIgnoreCase("video")) {
            handleVideo(opening, output, xmlReader);
        }
    }
    /**
     * Reads attributes the same way as iframe, but the source is not URL-checked, it shows a
     * download icon, and a tap opens it as an attachment rather than as a link.
     */
    private void handleVideo(boolean opening, Editable output, XMLReader xmlReader) {
        final int len = output.length();
        final String src;
        try {
            // read the tag's attributes through reflection
            HashMap<String, String> attrs = new HashMap<String, String>();
            Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
            elementField.setAccessible(true);
            Object element = elementField.get(xmlReader);
            Field attsField = element.getClass().getDeclaredField("theAtts");
            attsField.setAccessible(true);
            Object atts = attsField.get(element);
            Field dataField = atts.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            String[] data = (String[]) dataField.get(atts);
            Field lengthField = atts.getClass().getDeclaredField("length");
            lengthField.setAccessible(true);
            int attrCount = (Integer) lengthField.get(atts);

            for (int i = 0; i < attrCount; ++i) {
                attrs.put(data[i * 5 + 1], data[i * 5 + 4]);
            }
            src = attrs.get("src");
        } catch (IllegalAccessException | NoSuchFieldException | NullPointerException e) {
            return;
        }
        if (opening) {
            if (src == null) return;
            output.append(" ");
            String url = src;
            // As with iframe, a scheme-less source gets http: prefixed.
            if (!url.matches("^https?://.*$")) {
                url = "http:" + url;
            }

            final int end = len + 1; // one character span
            YouTubeSpan s = new YouTubeSpan(context, textView, R.drawable.ic_download, ImageSpan.ALIGN_BASELINE, url);
            // The download image and the clickable span share the placeholder character, so
            // tapping the icon opens the attachment.
            output.setSpan(s, len, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final String fUrl = url;
            ClickableSpan rs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The context must be a FragmentActivity, or this cast throws ClassCastException on tap.
                    FragmentActivity activity = (FragmentActivity) context;
                    if (activity != null) {
                        ForumUtils.openAttachment(activity, textView, fUrl);
                    }
                }
            };
            output.setSpan(rs, len, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // wrap it in video spans
            Object obj = findLastSpan(output, ImageSpan.class);
            // finish the ImageSpan we started earlier
            int pos = output.getSpanStart(obj);
            output.removeSpan(obj);
            if (pos != len) {
                output.setSpan(new YouTubeSpan(context, textView, R.drawable.ic_download, ImageSpan.ALIGN_BASELINE, src), pos, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
    private void handleStrike(boolean opening, Editable output) {
        int len = output.length();
        if (opening) {
            // zero-length marker span, replaced when the tag closes
            output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
        } else {
            Object obj = findLastSpan(output, StrikethroughSpan.class);
            // For <s>ab</s>, the marker sits at 0 and the close arrives at length 2, so a
            // StrikethroughSpan covers 0 to 2; <s></s> gives pos equal to len and adds nothing.
            int pos = output.getSpanStart(obj);
            output.removeSpan(obj);
            if (pos != len) {
                output.setSpan(new StrikethroughSpan(), pos, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
