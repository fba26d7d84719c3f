/*
 * Keeps bitmaps in memory under string keys with least-recently-used eviction. The limit is
 * measured in bytes, not in entry counts.
 */
package com.dravivia.icam.sportdv.app.database;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {


    private LruCache<String, Bitmap> cache;

    public BitmapCache() {
        // 默认缓存大小为当前进程可用容量的1/8
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        // The limit is one eighth of the largest heap the runtime allows, cast to int. For a 256
        // MB heap it allows about 32 MB of pixel data before the oldest entries are evicted.
        cache = new LruCache<String, Bitmap>(maxSize) {
            /**
             * 测量每个缓存对象的占有容量
             */
            protected int byteSize(String key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected int sizeOf(String key, Bitmap value) { // 测量每个缓存对象的占用容量
                return byteSize(key, value);
            }
        };
    }

    /**
     * 根据给定的key得到内存中的Bitmap引用
     */
    public Bitmap getBitmap(String key) {
        return cache.get(key); // 由 LruCache 透明化管理
    }

    /**
     * 仅当缓存中还没有该key时，才添加Bitmap引用到内存中
     */
    public void putBitmap(String key, Bitmap bitmap) {
        // An existing entry is never replaced. The lookup also marks that key as the most recently
        // used.
        if (getBitmap(key) == null) {
            cache.put(key, bitmap);
        }
    }
}
