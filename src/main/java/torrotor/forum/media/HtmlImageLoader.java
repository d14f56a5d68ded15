/*
 * Resolves img tags for Android's Html parser. getDrawable returns an empty GifDrawableWrapper at
 * once and records it in pendingDrawables under its URL, then starts an ImageLoadTask if none is
 * collecting. The task copies the map and loads each URL from a bundled smiley file, the disk
 * cache or the network. applyDrawable then sizes the image against the target view and, on the UI
 * thread, puts it into the waiting wrapper and enlarges the view to fit. The map's lock, shared by
 * getDrawable and the task's final empty check, together with the loading flag, decides when a new
 * task must start.
 */
package torrotor.forum.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torrotor.forum.AppController;
import torrotor.forum.ForumUrls;
import torrotor.forum.cache.BitmapLruCache;
import torrotor.forum.cache.GifLruCache;
import torrotor.forum.net.HttpHelper;
import torrotor.forum.net.SmileyLoader;

import com.jakewharton.disklrucache.DiskLruCache;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import pl.droidsonroids.gif.GifDrawable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HtmlImageLoader implements Html.ImageGetter {

    static {
        // Both caches are created once when this class is loaded.
        new GifLruCache();
        new BitmapLruCache();
    }

    /**
     * Also decides isHostFinished: only an Activity context can count as finished.
     */
    Context context;
    /**
     * Receives the wrapper's invalidations and animation frames, and is the view each task sizes
     * images against.
     */
    View view;
    /**
     * Keyed by URL, so a second request for a URL still pending gets the earlier wrapper, and both
     * places receive the image. Soft references let an unused wrapper be collected; the task then
     * drops its entry. The task removes entries while the UI thread adds them; adding, the task's
     * copy and its final empty check hold its lock, so a URL added meanwhile is never left
     * unloaded. An img tag with no src is keyed by null.
     */
    private final Map<String, SoftReference<GifDrawableWrapper>> pendingDrawables = Collections.synchronizedMap(new HashMap<String, SoftReference<GifDrawableWrapper>>());
    /**
     * The most recently started task. A new task is created rather than reused because an
     * AsyncTask can execute only once.
     */
    private HtmlImageLoader.ImageLoadTask loadTask;
    /**
     * Copied into each wrapper and from there into the task. When true, applyDrawable scales
     * images to the full width and sets the view's minimum height to the image height alone.
     */
    private Boolean destroyed = false;
    /**
     * True from the moment a task starts until a pass finds pendingDrawables empty.
     */
    private Boolean loading = false;

    public HtmlImageLoader(View view, Context c) {
        this.context = c;
        this.view = view;
    }

    /**
     * Returns false for any context that is not an Activity. Activity.isDestroyed exists only from
     * API 17, so older devices check isFinishing alone.
     */
    private Boolean isHostFinished()
    {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
        }

        return false;
    }

    @Override
    public Drawable getDrawable(String url) {
        // Once the host is gone, no wrapper is made and no task is started.
        if (isHostFinished()) return null;
        SoftReference<GifDrawableWrapper> pending = pendingDrawables.get(url);
        GifDrawableWrapper earlier = pending == null ? null : pending.get();
        if (earlier != null) return earlier;
        GifDrawableWrapper wrapper = new GifDrawableWrapper();
        // Routes the wrapper's repaint and frame requests to the view. scheduleDrawable receives
        // an absolute uptime, so it is turned into a delay for postDelayed.
        wrapper.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                view.invalidate();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                view.postDelayed(what, when - SystemClock.uptimeMillis());
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                view.removeCallbacks(what);
            }

        });
        // The task reads these per URL. The context is held weakly so that a pending wrapper does
        // not by itself keep the Activity reachable.
        wrapper.destroyed = this.destroyed;
        wrapper.contextRef = new WeakReference<Context>(context);

        synchronized (pendingDrawables) {
            pendingDrawables.put(url, new SoftReference<GifDrawableWrapper>(wrapper));

            // A running task that has already cleared loading has found the map empty and will not
            // pick up this URL, so a new task is started alongside it.
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED || !loading) {
                loading = true;
                loadTask = new ImageLoadTask(view);
                loadTask.execute();
            }
        }

        return wrapper;
    }



    /**
     * Loads every pending URL in the background. drawableWrapper, destroyed and hostContext hold
     * the entry currently being processed and are overwritten for each URL.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
        View target;
        GifDrawableWrapper drawableWrapper;
        Boolean destroyed;
        Context hostContext;

        public ImageLoadTask(View target) {
            super();
            this.target = target;
        }

        /**
         * Uses the view's inner size, or the display size when the view is not yet measured.
         * Example: padding of 16 on all sides, an unmeasured view and a 1080 by 1920 display give
         * maxWidth 1048 and maxHeight 0 + 1888 = 1888.
         */
        private int[] measureTarget()
        {
            int heightPadding = 0;

            int maxWidth = target.getMeasuredWidth() - target.getPaddingLeft() - target.getPaddingRight();
            if (maxWidth <= 0 && hostContext != null) {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) hostContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
                heightPadding = dm.heightPixels - target.getPaddingTop() - target.getPaddingBottom();
                maxWidth = dm.widthPixels - target.getPaddingLeft() - target.getPaddingRight();
            }

            // We don't know our actual height so we provide an estimate
            // if we grow beyond this, then well have to increase the minimum to suit
            int maxHeight = (target.getMeasuredHeight() - target.getPaddingTop() - target.getPaddingBottom()) > 0? target.getMeasuredHeight() - target.getPaddingTop() - target.getPaddingBottom(): 0;

            maxHeight += heightPadding;

            return new int[] {maxWidth, maxHeight};
        }

        @Override
        protected Drawable doInBackground(Void... unused) {
            if (isHostFinished()) return null;

            // The loop iterates a copy because entries are removed from pendingDrawables inside
            // it; URLs added meanwhile wait for the next pass.
            HashMap<String, SoftReference<GifDrawableWrapper>> pending;
            synchronized (pendingDrawables) {
                pending = new HashMap<String, SoftReference<GifDrawableWrapper>>(pendingDrawables);
            }

            for (String key : pending.keySet()) {
                if (isHostFinished())
                    return null;
                // A soft reference cleared by the garbage collector leaves no wrapper to receive
                // the image, so the URL is dropped without loading it.
                drawableWrapper = pendingDrawables.get(key).get();
                if (drawableWrapper == null) {
                    pendingDrawables.remove(key);
                    continue;
                }
                destroyed = drawableWrapper.destroyed;
                hostContext = drawableWrapper.contextRef.get();

                // The Activity has been collected, so there is nothing to size against or post to.
                if (hostContext == null) {
                    pendingDrawables.remove(key);
                    continue;
                }

                int[] size = measureTarget();

                applyDrawable(loadDrawable(hostContext, key, size));
                // The entry is removed even when loading failed and applyDrawable ignored a null,
                // so a failed URL is not retried in the next pass.
                pendingDrawables.remove(key);
            }

            // hostContext belongs to the last entry handled. The repaint is posted because views
            // may only be touched on the UI thread.
            final Activity activity = (Activity) hostContext;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        target.invalidate();
                    }
                });
            }

            // URLs added during this pass are handled by recursing. loading is cleared only once
            // the map is empty, under the lock getDrawable adds under.
            boolean more;
            synchronized (pendingDrawables) {
                more = !pendingDrawables.isEmpty();
                if (!more) loading = false;
            }
            // Each recursive pass takes a fresh copy, so recursion stops only when the map is seen
            // empty under the lock.
            if (more)
                return doInBackground();

             return null;
        }

        /**
         * Reuses a BitmapDrawable's own bitmap; any other drawable is drawn into a new ARGB_8888
         * bitmap at its intrinsic size. A drawable that reports no size, such as -1, gets 1 px,
         * because createBitmap rejects widths and heights of zero or less.
         */
        public Bitmap toBitmap(Drawable drawable) {
            Bitmap bitmap = null;

            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }

            int width = drawable.getIntrinsicWidth() > 0? drawable.getIntrinsicWidth(): 1;
            int height = drawable.getIntrinsicHeight() > 0? drawable.getIntrinsicHeight(): 1;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }

        /**
         * Tries the smiley file, then the disk cache keyed by the MD5 of the absolute URL, then an
         * HTTP download. updateCache is passed to ForumUtils.loadDrawable as false for smiley and
         * cache reads and true only for downloaded bytes. Any IOException ends in a null result.
         */
        public Drawable loadDrawable(Context hostContext, String url, int[] size) {
            // An img tag with no src arrives here as null.
            if (url == null) return null;
            BufferedInputStream bis = null;
            ByteArrayOutputStream bos = null;

            Boolean updateCache = false;

            try {
                File smileyFile = SmileyLoader.getSmileyFile(hostContext, url);

                if (smileyFile != null) {
                    FileInputStream fin = null;
                    try {
                        List<byte[]> dataBytes = new ArrayList<>();
                        long fileSize = smileyFile.length();
                        int totalReadBytes = 0;

                        // Files of up to 65535 bytes are read in a single call into a buffer of
                        // exactly their size.
                        byte[] buf = new byte[fileSize > 65535 ? 65535 : (int) fileSize];

                        fin = new FileInputStream(smileyFile);
                        int readBytes = 0;
                        if (fileSize > 65535) {
                            while (totalReadBytes < fileSize) {
                                if ((readBytes = fin.read(buf, readBytes, 2048)) == -1) {
                                    break;
                                }
                                totalReadBytes += readBytes;
                                if (readBytes + 2048 > 65535) {
                                    dataBytes.add(buf);

                                    buf = new byte[(fileSize - totalReadBytes) > 65535 ? 65535 : (int) (fileSize - readBytes)];
                                    readBytes = 0;
                                }
                            }
                            dataBytes.add(buf);
                        }
                        else {
                            // A short read leaves dataBytes empty, so the code falls through to
                            // the cache and network.
                            if ((readBytes = fin.read(buf, 0, (int) fileSize)) >= fileSize) {
                                dataBytes.add(buf);
                            }
                        }

                        if (dataBytes.size() > 0) {
                            // Smileys are decoded at a fixed 50 by 50 size, not the measured
                            // target size.
                            return ForumUtils.loadDrawable(hostContext, url, dataBytes.get(0), new int[]{ 50, 50 }, updateCache);
                        }
                    } catch (IOException e) {
                        // Fall back to the cached or remote image
                    } finally {
                        if (fin != null) {
                            try {
                                fin.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                }

                if (!url.matches("^https?\\:\\/\\/.*$")) {
                    url = ForumUrls.scheme + "://" + ForumUrls.host + "/" + url;
                }

                DiskLruCache cache = AppController.getInstance().getDiskCache();
                String filenameKey = ForumUtils.md5Hex(url);
                DiskLruCache.Snapshot entry = cache.get(filenameKey);

                byte[] data;

                // The cached entry is read fully into memory in 8 KB chunks before it is decoded.
                if (entry != null) {
                    bis = new BufferedInputStream(entry.getInputStream(0), 8192);

                    bos = new ByteArrayOutputStream();

                    int readBytes = -1;
                    byte[] buf = new byte[8192];

                    while((readBytes = bis.read(buf, 0, buf.length)) != -1) {
                        bos.write(buf, 0, readBytes);
                    }
                    bos.flush();

                    data = bos.toByteArray();
                    bis.close();
                    bos.close();
                    entry.close();

                    Drawable result = ForumUtils.loadDrawable(hostContext, url, data, size, updateCache);
                    // An undecodable entry is deleted and the thrown IOException is caught below,
                    // so this call returns null and the next request for the URL downloads it
                    // again.
                    if (result == null) {
                        cache.remove(filenameKey);
                        throw new IOException();
                    }
                    return result;
                }

                data = HttpHelper.downloadBytes(url);
                updateCache = true;

                // A failed download, reported as null, returns null.
                if (data != null) {
                    return ForumUtils.loadDrawable(hostContext, url, data, size, updateCache);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns without doing anything for a null drawable or one with zero width; the
         * fill-width branch also divides by the intrinsic width.
         */
        protected void applyDrawable(final Drawable drawable) {
            if (drawable == null || drawable.getIntrinsicWidth() == 0) return;

            int finalWidth = 0;
            int finalHeight = 0;
            int offsetHeight = 0;

            Boolean heightError = false;

            int maxWidth = target.getMeasuredWidth() - target.getPaddingLeft() - target.getPaddingRight();
            if (maxWidth <= 0) {
                if (hostContext != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    ((Activity) hostContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
                    offsetHeight = dm.heightPixels - target.getPaddingTop() - target.getPaddingBottom();
                    maxWidth = dm.widthPixels - target.getPaddingLeft() - target.getPaddingRight();
                }
                // Marks the size as estimated whenever the view has no measured width yet, even
                // when no display metrics could be read. The UI step then does not grow the view
                // from this estimate.
                heightError = true;
            }

            // We don't know our actual height so we provide an estimate
            // if we grow beyond this, then well have to increase the minimum to suit
            int maxHeight = ((target.getMeasuredHeight() - target.getPaddingTop() - target.getPaddingBottom()) > 0? target.getMeasuredHeight() - target.getPaddingTop() - target.getPaddingBottom(): 0) + offsetHeight;

            float ratio;

            // Inline images are enlarged 3.5 times when under 50 px wide, or 1.5 times otherwise,
            // then capped to the width. Example: 200 by 100 becomes 300 by 150, and with maxWidth
            // 150 it ends at 150 by 75. Zoom views, or a destroyed loader, fill the width instead,
            // with the height capped at maxHeight.
            if (!destroyed && !(target instanceof ImageViewTouch)) {
                if (drawable.getIntrinsicWidth() < 50) {
                    ratio = 3.5f;
                } else {
                    ratio = 1.5f;
                }

                finalWidth = (int) Math.ceil(drawable.getIntrinsicWidth() * ratio);
                finalHeight = (int) Math.ceil(drawable.getIntrinsicHeight() * ratio);

                if (finalWidth > maxWidth) {
                    finalHeight = (int) Math.ceil(((float) maxWidth / (float) finalWidth) * (float) finalHeight);
                    if (finalHeight < 0) finalHeight = maxHeight;
                    finalWidth = maxWidth;
                }

                if (finalHeight < 0) finalHeight = maxHeight;
            } else {
                finalWidth = maxWidth;
                finalHeight = (int) Math.ceil(drawable.getIntrinsicHeight() * ((float) finalWidth / drawable.getIntrinsicWidth()));
                if (finalHeight > maxHeight) {
                    finalHeight = maxHeight;
                }
            }

            Drawable resizedDrawable = drawable;

            // Only non-GIF images shown in an ImageViewTouch are rescaled into a new bitmap. A GIF
            // keeps its own frames and is sized through its bounds alone.
            if (finalWidth > 0 && finalHeight > 0 && !(drawable instanceof GifDrawable) && target instanceof ImageViewTouch && finalWidth != drawable.getIntrinsicWidth()) {
                Bitmap resizedBitmap = toBitmap(drawable);

                if (resizedBitmap == null || resizedBitmap.getWidth() == 0) return;

                try {
                    resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, finalWidth, finalHeight, true);
                    resizedDrawable = new BitmapDrawable(Resources.getSystem(), resizedBitmap);
                } catch (OutOfMemoryError e) {
                    // Keep the original drawable
                }
            }

            resizedDrawable.setBounds(0, 0, finalWidth, finalHeight);
            // Lets an animated GIF repaint and schedule its frames on the target view.
            resizedDrawable.setCallback(new Drawable.Callback() {
                @Override
                public void invalidateDrawable(Drawable who) {
                    target.invalidate();
                }

                @Override
                public void scheduleDrawable(Drawable who, Runnable what, long when) {
                    target.postDelayed(what, when - SystemClock.uptimeMillis());
                }

                @Override
                public void unscheduleDrawable(Drawable who, Runnable what) {
                    target.removeCallbacks(what);
                }

            });

            // Update the target view on the UI thread
            final Activity activity = (Activity) hostContext;
            if (activity != null) {
                // Captured as finals so the Runnable can read them on the UI thread. The wrapper
                // too: by then the task has moved drawableWrapper on to the next image.
                final int boundsWidth = finalWidth;
                final int boundsHeight = finalHeight;
                final Drawable displayDrawable = resizedDrawable;
                final Boolean estimatedSize = heightError;
                final GifDrawableWrapper wrapper = drawableWrapper;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Gives the placeholder its final size and content, so text laid out
                        // around the wrapper now draws the image.
                        wrapper.setBounds(0, 0, boundsWidth, boundsHeight);
                        wrapper.drawable = displayDrawable;

                        if (target instanceof TextView) {
                            TextView textView = (TextView)target;
                            // Grow the text view by the image height

                            if (!estimatedSize) {
                                // Grows the text view to the estimated content height plus the
                                // image height.
                                textView.setHeight(maxHeight + boundsHeight);
                            }
                        } else if (target instanceof ImageView) {
                            // Handle ImageView objects
                            ((ImageView) target).setImageDrawable(displayDrawable);

                            // An ImageView target stops here, so it gets no minimum size changes
                            // and no scroll reset.
                            return;
                        }
                        else if (target instanceof ImageViewTouch) {
                            ImageViewTouch imageView = (ImageViewTouch)target;
                            imageView.setImageDrawable(displayDrawable);
                        }
                        target.setMinimumWidth(displayDrawable.getIntrinsicWidth());

                        if (!estimatedSize && !destroyed) {
                            int minimumHeight;
                            // getMinimumHeight() needs API 16
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Adds the image height unless the current minimum, or maxHeight,
                                // already exceeds it. Example: a minimum of 100 and a 200 px image
                                // give 300, while a minimum of 600 stays 600.
                                minimumHeight = target.getMinimumHeight() > 0 ? target.getMinimumHeight() : maxHeight;
                                minimumHeight = minimumHeight > boundsHeight ? minimumHeight : minimumHeight + boundsHeight;
                            } else {
                                minimumHeight = target.getMeasuredHeight() > boundsHeight ? target.getMeasuredHeight() : target.getMeasuredHeight() + boundsHeight;
                            }

                            target.setMinimumHeight(minimumHeight);
                        }
                        else if (destroyed){
                            // When destroyed, the minimum height becomes just the image height.
                            target.setMinimumHeight(boundsHeight);
                        }

                        // Force the scroller to the top
                        target.scrollTo(0, 0);
                    }
                });
            }
        }
    }
}
