// Stand-in for the player handle of an embedded video player library (a renderer), which is not
// served: it plays nothing and only remembers the id of the video it was asked to load.
package vendor.video.youtube.player.embed;

public class VideoPlayer {

    private String videoId;

    public void loadVideo(String videoId) {
        this.videoId = videoId;
    }

    /** For tests: the id last given to loadVideo(), or null. */
    public String getVideoId() {
        return videoId;
    }
}
