// Stand-in for the player handle of an embedded video player library (a renderer), which is not
// served: it plays nothing.
package vendor.video.youtube.player.embed;

public class VideoPlayer {

    public void loadVideo(String videoId) {
    }
}
