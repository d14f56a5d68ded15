/*
 * Keeps decoded GIF drawables in memory keyed by URL, with getGif and putGif as plain wrappers
 * over LruCache get and put.
 */
package torrotor.forum.cache;

import androidx.collection.LruCache;

import pl.droidsonroids.gif.GifDrawable;

public class GifLruCache extends LruCache<String, GifDrawable> {
    public GifLruCache() {
        this(defaultCacheSize());
    }

    /**
     * Without a sizeOf override, LruCache counts every drawable as one unit, so this limit caps
     * the number of entries.
     */
    public GifLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * Returns an eighth of the maximum heap size, in kilobytes.
     */
    public static int defaultCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
    }

    public GifDrawable getGif(String url) {
        return get(url);
    }

    public void putGif(String key, GifDrawable value) {
        put(key, value);
    }
}
