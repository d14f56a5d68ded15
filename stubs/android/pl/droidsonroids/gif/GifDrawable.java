// Stand-in for GifDrawable of the GIF library pl.droidsonroids.gif: the served library decodes in
// native code built for Android devices, which cannot load on this JVM. This one decodes the first
// frame through BitmapFactory and answers the player calls plainly (one still frame).
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    private boolean running;

    public GifDrawable(byte[] bytes) throws IOException {
        this(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    public GifDrawable(File file) throws IOException {
        this(decode(file));
    }

    public GifDrawable(InputStream stream) throws IOException {
        this(BitmapFactory.decodeStream(stream));
    }

    private GifDrawable(Bitmap firstFrame) throws GifIOException {
        super(null, checked(firstFrame));
    }

    private static Bitmap decode(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    private static Bitmap checked(Bitmap firstFrame) throws GifIOException {
        if (firstFrame == null) throw new GifIOException("not an image");
        // Drawn at its own pixel size, whatever the screen density.
        firstFrame.setDensity(Bitmap.DENSITY_NONE);
        return firstFrame;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void pause() {
        stop();
    }

    public boolean isPlaying() {
        return running;
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return false;
    }

    public boolean canSeekForward() {
        return false;
    }

    public void seekTo(int position) {
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentPosition() {
        return 0;
    }

    public int getBufferPercentage() {
        return 100;
    }
}
