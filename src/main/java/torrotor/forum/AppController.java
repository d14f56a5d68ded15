package torrotor.forum;

import android.app.Application;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;

import torrotor.forum.media.ForumUtils;

/**
 * The application object. It holds the disk cache of downloaded images, which ForumUtils and
 * HtmlImageLoader reach through getInstance().
 */
public class AppController extends Application {
    private static AppController instance;

    /**
     * Opened on first use and kept open for the life of the process.
     */
    private DiskLruCache diskCache;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * One value per entry, keyed by the MD5 hex of the image URL. A new app version starts with an
     * empty cache, because DiskLruCache drops entries written under another version.
     */
    public synchronized DiskLruCache getDiskCache() throws IOException {
        if (diskCache == null) {
            diskCache = DiskLruCache.open(ForumUtils.getExternalCacheFile(this, "images"),
                    ForumUtils.getVersionCode(this), 1, 10 * 1024 * 1024);
        }
        return diskCache;
    }
}
