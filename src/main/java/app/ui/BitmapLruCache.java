/*
 * Caches bitmaps under string keys, with its capacity measured in bytes rather than in entry
 * count.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapLruCache extends LruCache {
    public BitmapLruCache(int maxBytes) {
        super(maxBytes);
    }

    /**
     * Charges each entry its bitmap's byte count, so maxBytes caps total pixel memory. A null key
     * or bitmap throws.
     */
    @Override
    public final int sizeOf(Object key, Object value) {
        String keyString = (String) key;
        Bitmap bitmap = (Bitmap) value;
        Intrinsics.checkNotNullParameter(keyString, "key");
        Intrinsics.checkNotNullParameter(bitmap, "value");
        return bitmap.getByteCount();
    }
}
