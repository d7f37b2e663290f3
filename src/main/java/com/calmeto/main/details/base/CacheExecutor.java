/*
 * Holds a static, process-wide LRU map of PlayParams keyed by string. It is built on an
 * access-ordered LinkedHashMap that evicts its least recently used entry once it passes its size
 * limit.
 */
package com.calmeto.main.details.base;

import com.calmeto.main.details.PlayListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class CacheExecutor extends ThreadPoolExecutor {

    public static int maxThreads = 5;
    public static LruCache<String,PlayListener.PlayParams> cache = new LruCache<>(64);
    public static void save(String key,DownloadInfo downloadInfo){
        save(key,downloadInfo,true);
    }

    public static void save(String key,DownloadInfo downloadInfo,boolean memoryOnly){

    }

    public static class LruCache<K,V> extends LinkedHashMap<K,V>
    {
        private final int MAX_CACHE_SIZE;
        public LruCache( int cacheSize)
        {
            // For cacheSize 64 the initial capacity is ceil(64 / 0.75) + 1 = 87, so 64 entries fit
            // at load factor 0.75; the final true orders entries by access, so get moves an entry
            // to the end.
            super( (int) Math.ceil(cacheSize / 0.75) + 1, 0.75f, true);
            MAX_CACHE_SIZE = cacheSize;
        }
        @Override
        protected boolean removeEldestEntry(Map.Entry entry)
        {
            // Called after every put: with 64 entries, the 65th insert makes size 65 and removes
            // the least recently accessed entry.
            return size() > MAX_CACHE_SIZE;
        }
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<K, V>> iter = entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<K, V> entry = iter.next();
                sb.append(String.format("%s:%s ", entry.getKey(), entry.getValue()));
            }
            return sb.toString();
        }
    }

    protected CacheExecutor() {
        super(0, 0, 0, null, null);
    }
}
