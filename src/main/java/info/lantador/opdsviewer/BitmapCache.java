package info.lantador.opdsviewer;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Process-wide thumbnail cache keyed by image URL, shared by all adapters through getInstance().
 */
public class BitmapCache {
    private LruCache<String, Bitmap> mMemoryCache;
    public static BitmapCache getInstance() {
        return sInstance;
    }

    BitmapCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kB as int is limited to 2GB on Android.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // With maxMemory of 256 MB, maxMemory is 262144 kB and the cache holds up to 32768 kB of
        // bitmaps.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // A 200x300 ARGB_8888 bitmap has 800 row bytes, so it counts as 800 * 300 / 1024 = 234
            // kB.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return mMemoryCache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        // A bitmap replaced under the same key is recycled, so callers must not keep showing it.
        // Bitmaps evicted by size are not recycled here.
        Bitmap preBitmap = mMemoryCache.put(key, bitmap);
        if (preBitmap != null) {
            if (!preBitmap.isRecycled()) {
                preBitmap.recycle();
            }
        }
    }

    private static final BitmapCache sInstance = new BitmapCache();
}
