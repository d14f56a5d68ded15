package torrotor.forum.cache;

import b.d.e_2;

import pl.droidsonroids.gif.b_2;

public class GifLruCache extends e_2<String, b_2> {
    public GifLruCache() {
        this(defaultCacheSize());
    }

    public GifLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * Returns an eighth of the maximum heap size, in kilobytes.
     */
    public static int defaultCacheSize() {
        // For example, a 512 MB heap gives a budget of 65536 KB.
        return (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
    }

    public b_2 getGif(String url) {
        return c(url);
    }

    public void putGif(String key, b_2 value) {
        d(key, value);
    }
}
