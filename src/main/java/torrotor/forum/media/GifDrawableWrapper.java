package torrotor.forum.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.MediaController;

import pl.droidsonroids.gif.GifDrawable;

import java.lang.ref.WeakReference;

/**
 * Drawable that is handed out before its image exists; HtmlImageLoader fills in drawable later.
 * Calls forward to the wrapped drawable once it is set. Media-control calls forward only when it
 * is a GifDrawable and otherwise return false or 0.
 */
public class GifDrawableWrapper extends Drawable implements Animatable, MediaController.MediaPlayerControl {

    protected Drawable drawable;

    /**
     * HtmlImageLoader copies these in and reads them back; nothing in this class reads them.
     */
    protected Boolean destroyed = false;
    protected WeakReference<Context> contextRef = null;
    private boolean started = false;

    public boolean canPause() {
        if (drawable != null && drawable instanceof GifDrawable) {
            return ((GifDrawable) drawable).canPause();
        }
        return false;
    }

    public boolean canSeekBackward() {
        if (drawable != null && drawable instanceof GifDrawable) {
            return ((GifDrawable) drawable).canSeekBackward();
        }
        return false;
    }

    public boolean canSeekForward() {
        if (drawable != null && drawable instanceof GifDrawable) {
            return ((GifDrawable) drawable).canSeekForward();
        }
        return false;
    }

    /** Draws the wrapped drawable onto the given canvas. */
    @Override
    public void draw(Canvas canvas) {
        // Playback is started on the first draw, so an animated GIF runs as soon as it is shown
        // and a later pause or stop lasts. With no drawable yet, nothing is drawn and nothing
        // starts.
        if (drawable != null) {
            drawable.draw(canvas);
            if (!started) {
                started = true;
                start();
            }
        }
    }

    public int getAudioSessionId() {
        // Always 0; there is no audio session.
        return 0;
    }

    public int getBufferPercentage() {
        if (drawable != null && drawable instanceof GifDrawable) {
            return ((GifDrawable) drawable).getBufferPercentage();
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ColorFilter getColorFilter() {
        if (drawable != null) {
            return drawable.getColorFilter();
        }
        // Before a drawable is set, the base Drawable's own state is used.
        return super.getColorFilter();
    }

    public int getCurrentPosition() {
        if (drawable != null && drawable instanceof GifDrawable) {
            return ((GifDrawable) drawable).getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (drawable != null && drawable instanceof GifDrawable) {
            return ((GifDrawable) drawable).getDuration();
        }
        return 0;
    }

    /**
     * Gets the drawable's intrinsic height, which may or may not be the
     * wrapped drawable's intrinsic height.
     */
    @Override
    public int getIntrinsicHeight() {
        // Until the image arrives this returns Drawable's default of -1, meaning no intrinsic
        // size, so layout done earlier reserves no space.
        if (drawable != null) {
            return drawable.getIntrinsicHeight();
        }
        return super.getIntrinsicHeight();
    }

    /**
     * Gets the drawable's intrinsic width, which may or may not be the
     * wrapped drawable's intrinsic width.
     */
    @Override
    public int getIntrinsicWidth() {
        if (drawable != null) {
            return drawable.getIntrinsicWidth();
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        if (drawable != null) {
            return drawable.getMinimumHeight();
        }
        return super.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        if (drawable != null) {
            return drawable.getMinimumWidth();
        }
        return super.getMinimumWidth();
    }

    /** Gets the wrapped drawable's opacity. */
    @Override
    public int getOpacity() {
        if (drawable != null) {
            return drawable.getOpacity();
        }
        // UNKNOWN, since neither transparency nor opacity is known yet.
        return PixelFormat.UNKNOWN;
    }

    public boolean isPlaying() {
        if (drawable != null && drawable instanceof GifDrawable) {
            return ((GifDrawable) drawable).isPlaying();
        }
        return false;
    }

    @Override
    public boolean isRunning() {
        if (drawable != null && drawable instanceof GifDrawable) {
            return ((GifDrawable) drawable).isRunning();
        }
        return false;
    }

    public void pause() {
        if (drawable != null && drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).pause();
        }
    }

    @Override
    public void seekTo(int position) {
        if (drawable != null && drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).seekTo(position);
        }
    }

    /** Sets the wrapped drawable's alpha. */
    @Override
    public void setAlpha(int alpha) {
        // Alpha, colour filter, dither and filter changes made before a drawable is set are not
        // replayed onto it later.
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    /** Sets a {@link ColorFilter} to use when drawing the wrapped drawable. */
    @Override
    public void setColorFilter(ColorFilter cf) {
        if (drawable != null) {
            drawable.setColorFilter(cf);
        }
    }

    /** Sets the wrapped drawable's dither flag. */
    @Override
    public void setDither(boolean dither) {
        if (drawable != null) {
            drawable.setDither(dither);
        }
        else {
            super.setDither(dither);
        }
    }

    /** Sets the wrapped drawable's filter bitmap flag. */
    @Override
    public void setFilterBitmap(boolean filter) {
        if (drawable != null) {
            drawable.setFilterBitmap(filter);
        }
        else {
            super.setFilterBitmap(filter);
        }
    }

    /** Sets the drawable's visible flag. */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        if (drawable != null) {
            return drawable.setVisible(visible, restart);
        }
        return super.setVisible(visible, restart);
    }

    public void start() {
        if (drawable != null && drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).start();
        }
    }

    @Override
    public void stop() {
        if (drawable != null && drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).stop();
        }
    }
}
