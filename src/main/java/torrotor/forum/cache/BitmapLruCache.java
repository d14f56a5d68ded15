package torrotor.forum.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }


    /**
     * Returns an eighth of the maximum heap size, in kilobytes.
     */
    public static int defaultCacheSize() {
        // For example, a 256 MB heap is 262144 KB, and an eighth of that is a budget of 32768 KB.
        return (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
    }

    // entry size in kilobytes
    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Measured in kilobytes, the same unit as the constructor budget. A 1000x1000 ARGB_8888
        // bitmap is 4000 x 1000 / 1024 = 3906 KB. Bitmaps under 1 KB count as 0.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

}
