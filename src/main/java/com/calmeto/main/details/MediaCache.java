/*
 * Lazily creates one process-wide ExoPlayer SimpleCache in a "media_exo" folder under the app's
 * files directory, and hands back that same instance on every later call.
 */
package com.calmeto.main.details;

import android.content.Context;

import com.common.unit.DebugConfig;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public final class MediaCache {
    public static final MediaCache instance = new MediaCache();
    /**
     * Static and built on the first getCache call; the Context given then fixes the folder, and
     * contexts passed later are ignored.
     */
    private static SimpleCache cache;

    private MediaCache() {
    }

    public final Cache getCache(Context context) {
        if (cache == null) {

            DebugConfig.log("MediaCache-context.cacheDir->" + context.getCacheDir());

            DebugConfig.log("MediaCache-context.getFilesDir()->" + context.getFilesDir());

            // The evictor drops least recently used content once the cache passes 200 * 1024 *
            // 1024 = 209,715,200 bytes.
            cache = new SimpleCache(
                    new File(context.getFilesDir(), "media_exo"),
                    new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024));

        }

        return cache;
    }
}
