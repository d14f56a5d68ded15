/*
 * An ImageSpan that shows drawableRes. For a YouTube URL whose video id follows embed/ or
 * watch?v=, it also creates an embedded player view that loads that id once initialization
 * succeeds. The id is stored as the player's tag, so the init callback reads it back from the
 * player view. The player is shown only when the text view's parent is a RelativeLayout, where it
 * is placed below the text view. Other URLs leave just the image.
 */
package torrotor.forum.media;

import android.content.Context;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vendor.video.youtube.player.embed.EmbeddedPlayerView;
import vendor.video.youtube.player.embed.InitError;
import vendor.video.youtube.player.embed.VideoPlayer;

public class YouTubeSpan extends ImageSpan {

    private EmbeddedPlayerView player;
    private String url;
    private String videoId;
    private boolean isYoutube = false;

    public YouTubeSpan(Context context, TextView view, int drawableRes, int verticalAlignment, String url) {
        super(context, drawableRes, verticalAlignment);

        this.url = url;

        // Accepts http or https, an optional www, and a youtu.be or youtube.com host followed by a
        // path.
        isYoutube = url.matches("(https?)://(www\\.)?(youtu\\.be|youtube\\.com)\\/.+");

        if (!isYoutube) {
            new VideoView(context);
        }
        else {
            Pattern videoIdPattern = Pattern.compile("(?:https?)://(?:www\\.)?youtu(?:\\.?be|be\\.com)/(?:embed/|watch\\?v=)([^/?]+)");
            Matcher matcher = videoIdPattern.matcher(this.url);
            // Without an id, no player is created and the span stays image-only.
            if (!matcher.find()) return;

            player = new EmbeddedPlayerView(context);
            player.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            videoId = matcher.group(1);

            player.setTag(videoId);

            player.initialize("YOUR_YOUTUBE_API_KEY", new EmbeddedPlayerView.InitListener() {
                @Override
                public void onInitFailed(EmbeddedPlayerView playerView, InitError error) {
                    // Nothing to do on failure
                }

                @Override
                public void onInitSuccess(EmbeddedPlayerView playerView, VideoPlayer videoPlayer) {
                    videoPlayer.loadVideo((String) playerView.getTag());
                }
            });

            View parent = (View) view.getParent();
            if (parent != null && parent instanceof RelativeLayout) {
                RelativeLayout rLayout = (RelativeLayout) parent;

                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Positions the player using the text view's id.
                rlParams.addRule(RelativeLayout.BELOW, view.getId());
                rLayout.addView(player, rlParams);
            }
        }
    }
}
