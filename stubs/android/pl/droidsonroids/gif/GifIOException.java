// Stand-in for GifIOException of the GIF library pl.droidsonroids.gif, which is not usable here
// (its decoder is native code built for Android devices): thrown when the bytes are not an image.
package pl.droidsonroids.gif;

import java.io.IOException;

public class GifIOException extends IOException {
    public GifIOException(String message) {
        super(message);
    }
}
