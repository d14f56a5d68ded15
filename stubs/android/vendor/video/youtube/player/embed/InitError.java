// Stand-in for the initialisation error of an embedded video player library, which is not served.
// The stand-in player never fails to initialise, so no error is ever made.
package vendor.video.youtube.player.embed;

public class InitError {
}
