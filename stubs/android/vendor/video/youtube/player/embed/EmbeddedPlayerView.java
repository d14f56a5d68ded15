// Stand-in for the view of an embedded video player library (a renderer), which is not served: it
// shows nothing, and initialize() succeeds at once, handing over a VideoPlayer that plays nothing.
package vendor.video.youtube.player.embed;

import android.content.Context;
import android.view.View;

public class EmbeddedPlayerView extends View {

    public interface InitListener {
        void onInitSuccess(EmbeddedPlayerView playerView, VideoPlayer videoPlayer);

        void onInitFailed(EmbeddedPlayerView playerView, InitError error);
    }

    public EmbeddedPlayerView(Context context) {
        super(context);
    }

    public void initialize(String key, InitListener listener) {
        listener.onInitSuccess(this, new VideoPlayer());
    }
}
