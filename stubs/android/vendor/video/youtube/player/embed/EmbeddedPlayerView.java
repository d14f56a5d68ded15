// Stand-in for the view of an embedded video player library (a renderer), which is not served: it
// shows nothing, and initialize() succeeds at once, handing over a VideoPlayer that only remembers
// the video it was asked to load.
package vendor.video.youtube.player.embed;

import android.content.Context;
import android.view.View;

public class EmbeddedPlayerView extends View {

    public interface InitListener {
        void onInitSuccess(EmbeddedPlayerView playerView, VideoPlayer videoPlayer);

        void onInitFailed(EmbeddedPlayerView playerView, InitError error);
    }

    private VideoPlayer videoPlayer;

    public EmbeddedPlayerView(Context context) {
        super(context);
    }

    public void initialize(String key, InitListener listener) {
        videoPlayer = new VideoPlayer();
        listener.onInitSuccess(this, videoPlayer);
    }

    /** For tests: the player handed out by initialize(), or null before it. */
    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }
}
