/*
 * Caches resources in memory and on disk under keys formed by hashing each id with md5. Memory
 * holds lists of CacheValue cells in a lazily created LruCache that is weighed in kilobytes. A
 * single live cell evicted from it stays reachable through weakCells, and keys can be listed per
 * group for bulk clearing or aliased to another key. The disk side keeps two values per entry,
 * index 0 for the bitmap or string and index 1 for metadata bytes. Disk reads and edits can also
 * reset an entry's expiry. Disk errors are printed and turned into null or false results.
 */
package com.sysatro.cache;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class ResourceCache {
    static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ResourceCache.class), "mLruCache", "getMLruCache()Landroid/util/LruCache;"))};
    public static final Companion Companion = new Companion(null);
    /**
     * Static, so one lock is shared by every ResourceCache instance; it guards weakCells and
     * groupIds and the LRU checks and changes made in putCells and clearGroup.
     */
    private static final Object mLock = new Object();
    /**
     * Maps a hashed key to a cell evicted from the LRU; onRemoved fills it and loadCells reads it
     * and prunes it.
     */
    private HashMap<String, WeakReference<CacheValue>> weakCells;
    /**
     * Group id to the keys put with that group; group 0 is never recorded here.
     */
    private SparseArray<List<String>> groupIds;
    private final Lazy lruCacheHolder;
    /**
     * Hashed alias key to the hashed key it stands for; writes synchronize on the map itself, not
     * on mLock.
     */
    private final HashMap<String, String> aliases;
    /**
     * Stays null if opening fails, and every disk method then returns null or false, or does
     * nothing.
     */
    private DiskCache diskCache;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    private final class CacheFactory extends Lambda implements Function0 {
        @Override
        public final Object invoke() {
            return createLruCache();
        }

        public final LruCache createLruCache() {
            // maxMemory is in bytes, so this is the heap limit in KB; the LRU gets a tenth of it,
            // so a 256 MB limit gives 262144 KB and a capacity of 26214 KB, in the same units
            // weightOf returns.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final class LruCacheImpl extends LruCache {

                LruCacheImpl(int key) {
                    super(key);
                }

                @Override
                public void entryRemoved(boolean evicted, Object obj, Object obj2, Object obj3) {
                    onRemoved(evicted, (String) obj, (List) obj2, (List) obj3);
                }

                @Override
                public int sizeOf(Object obj, Object obj2) {
                    return weightOf((String) obj, (List) obj2);
                }

                // An evicted single live cell stays reachable through a weak reference
                protected void onRemoved(boolean evicted, String key, List<CacheValue> oldValue, List<CacheValue> newValue) {
                    Intrinsics.checkParameterIsNotNull(key, "key");
                    // Only true evictions count; explicit removes and replacements pass
                    // evicted=false, and lists with more than one cell or a recycled cell are
                    // simply dropped.
                    if (evicted && oldValue != null && oldValue.size() == 1 && !oldValue.get(0).isRecycled()) {
                        getWeakCells(ResourceCache.this).put(key, new WeakReference(oldValue.get(0)));
                    }
                }

                protected int weightOf(String key, List<CacheValue> value) {
                    Intrinsics.checkParameterIsNotNull(key, "key");
                    Intrinsics.checkParameterIsNotNull(value, "value");
                    int size = 0;
                    for (CacheValue cell : value) {
                        size += cell.size();
                    }
                    // Integer division: cells totalling 3000 bytes weigh 2, and an entry under
                    // 1024 bytes weighs 0 and never counts toward the capacity.
                    return size / 1024;
                }
            }

            return new LruCacheImpl(cacheSize / 10);
        }

        CacheFactory() {
            super(0);
        }
    }

    private final class RemoveStaleAction extends Lambda implements Function0 {
        final String key;

        @Override
        public final Object invoke() {
            return removeStale();
        }

        /**
         * Always returns null, so loadCells reports a miss and in the same step drops any stale
         * weak entry for the key.
         */
        public final Void removeStale() {
            synchronized (mLock) {
                ResourceCache.getWeakCells(ResourceCache.this).remove(key);
            }
            return null;
        }

        RemoveStaleAction(String str) {
            super(0);
            this.key = str;
        }
    }

    private final class ListFactory extends Lambda implements Function0 {
        final String key;
        final CacheValue[] cells;
        final int groupId;

        @Override
        public final Object invoke() {
            return createList();
        }

        /**
         * Registers the new, empty key list for the group before handing it back, so putCells' add
         * lands in groupIds.
         */
        public final ArrayList<String> createList() {
            ArrayList<String> list = new ArrayList();
            ResourceCache.getGroupIds(ResourceCache.this).put(groupId, list);
            return list;
        }

        ListFactory(String str, CacheValue[] cacheValueArr, int i) {
            super(0);
            this.key = str;
            this.cells = cacheValueArr;
            this.groupId = i;
        }
    }

    public ResourceCache(File saveDir, long maxSize) {
        Intrinsics.checkParameterIsNotNull(saveDir, "saveDir");
        weakCells = new HashMap();
        groupIds = new SparseArray();
        // The LRU is built on the first getLruCache call, not here.
        this.lruCacheHolder = LazyKt.lazy((Function0) new CacheFactory());
        aliases = new HashMap();
        try {
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            // An IOException here leaves diskCache null, and the cache then works in memory only.
            this.diskCache = DiskCache.open(saveDir, 1, 2, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final SparseArray getGroupIds(ResourceCache $this) {
        return $this.groupIds;
    }

    public static final HashMap getWeakCells(ResourceCache $this) {
        return $this.weakCells;
    }

    public final void clearGroup(int groupId) {
        synchronized (mLock) {
            try {
                // Group 0 clears everything in memory; the disk cache is untouched.
                if (groupId == 0) {
                    if (getLruCache().size() > 0) {
                        // evictAll reports each entry as evicted, so onRemoved refills weakCells;
                        // clearing weakCells only after it is what leaves nothing behind.
                        getLruCache().evictAll();
                    }
                    this.weakCells.clear();
                    this.groupIds.clear();
                    this.aliases.clear();
                } else {
                    List<String> groupKeys = (List) this.groupIds.get(groupId);
                    if (groupKeys != null) {
                        Iterator it = groupKeys.iterator();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            // remove reports evicted=false, so no weak entry is recreated for
                            // these keys. Aliases that point at them stay until resolveCells finds
                            // the target gone.
                            getLruCache().remove(key);
                            this.weakCells.remove(key);
                        }
                        this.groupIds.remove(groupId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void addAlias(String newId, String existId) {
        Intrinsics.checkParameterIsNotNull(newId, "newId");
        Intrinsics.checkParameterIsNotNull(existId, "existId");
        // The alias is stored only while the existing key resolves in memory, and it stores
        // existId's own key, without following an alias existId may have.
        String key = toKey(existId);
        if (loadCells(key) != null) {
            synchronized (this.aliases) {
                this.aliases.put(toKey(newId), key);
            }
        }
    }

    public final void putCell(String id, int groupId, CacheValue cacheCell) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(cacheCell, "cacheCell");
        putCells(toKey(id), groupId, cacheCell);
    }

    public final CacheValue getCell(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        List resolveCells = resolveCells(toKey(id));
        // Only the first cell of the resolved list is returned; null on a miss.
        return (resolveCells == null || ((Collection) resolveCells).isEmpty()) ? null : (CacheValue) resolveCells.get(0);
    }

    private final void putCells(String key, int groupId, CacheValue... cacheCells) {
        CacheValue[] cacheValueArr = (CacheValue[]) cacheCells;
        synchronized (mLock) {
            // An existing entry is never replaced, and the group list is extended only when the
            // key is newly stored. A key stored again after eviction is appended again, so a group
            // list can hold duplicates, which clearGroup removes harmlessly.
            if (getLruCache().get(key) == null) {
                getLruCache().put(key, kotlin.collections.ArraysKt.toMutableList(cacheValueArr));
                if (groupId != 0) {
                    List<String> groupKeys = (List) this.groupIds.get(groupId);
                    // The first key of a group creates and registers the group's list.
                    List list = groupKeys != null ? groupKeys : (List) ((Function0) new ListFactory(key, cacheValueArr, groupId)).invoke();
                    list.add(key);
                }
            }
        }
    }

    private final List<CacheValue> resolveCells(String key) {
        String aliasKey = (String) this.aliases.get(key);
        List<CacheValue> list;
        // An alias is followed one step only; if its target no longer loads, the alias is dropped
        // and the lookup misses.
        if (aliasKey != null) {
            list = loadCells(aliasKey);
            if (list == null) {
                synchronized (this.aliases) {
                    this.aliases.remove(key);
                }
                list = null;
            }
        } else {
            list = loadCells(key);
        }
        return list;
    }

    // Looks in the LRU cache first, then falls back to a weakly held evicted cell
    private final List<CacheValue> loadCells(String key) {
        Iterator it;
        List list = (List) getLruCache().get(key);
        CacheValue liveCell = null;
        if (list != null) {
            // An empty list counts as a miss.
            if (list.isEmpty()) {
                list = null;
            }
            if (list != null) {
                boolean recycled = false;
                it = list.iterator();
                while (it.hasNext()) {
                    if (((CacheValue) it.next()).isRecycled()) {
                        // One recycled cell discards the whole entry; being an explicit remove, it
                        // is not kept weakly.
                        getLruCache().remove(key);
                        recycled = true;
                        break;
                    }
                }
                if (recycled) {
                    list = null;
                }
            }
        }
        if (list != null) {
            // A copy, so callers cannot change the list held by the LRU.
            return new ArrayList(list);
        }
        WeakReference<CacheValue> weakReference;
        synchronized (mLock) {
            weakReference = (WeakReference) this.weakCells.get(key);
        }
        if (weakReference != null) {
            CacheValue cachedValueRef = (CacheValue) weakReference.get();
            if (cachedValueRef != null) {
                // A weakly held cell that was recycled counts as a miss, like one already
                // collected.
                if (!cachedValueRef.isRecycled()) {
                    liveCell = cachedValueRef;
                }
                if (liveCell != null) {
                    ArrayList cells = CollectionsKt.arrayListOf(new CacheValue[]{liveCell});
                    if (cells != null) {
                        return cells;
                    }
                }
            }
        }
        // Reached on every miss, including when no weak entry exists, in which case the remove
        // changes nothing.
        return (List) ((Function0) new RemoveStaleAction(key)).invoke();
    }

    private final String toKey(String id) {
        return BitmapUtils.INSTANCE.md5(id);
    }

    public final boolean hasEntry(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        // The whole value at index 0 is read as a string; a missing, failing or empty value counts
        // as absent.
        return !TextUtils.isEmpty(getString(id));
    }

    /**
     * Returns a stream over value 0, left open for the caller; null when diskCache is null, the
     * entry is missing or reading fails.
     */
    public final InputStream getStream(String id, int expiredAtSecond) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        InputStream inputStream = null;
        if (this.diskCache != null) {
            try {
                String key = toKey(id);
                DiskCache.Snapshot snapshotRef = this.diskCache.get(key);
                if (snapshotRef != null) {
                    // A negative expiredAtSecond leaves the expiry as it is; otherwise seconds
                    // become milliseconds, so 60 becomes 60000.
                    if (expiredAtSecond >= 0) {
                        this.diskCache.setExpiry(key, TimeUnit.SECONDS.toMillis((long) expiredAtSecond));
                    }
                    inputStream = snapshotRef.getInputStream(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    /** Path of the entry's first value on disk, or null when it is not stored. */
    public final String getFilePath(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        if (this.diskCache == null) {
            return null;
        }
        // Only the path of the stored value is checked; its contents are not read.
        File file = this.diskCache.getCleanFile(toKey(id), 0);
        return file.exists() ? file.getPath() : null;
    }

    public final String getString(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        String str = null;
        if (this.diskCache != null) {
            try {
                str = this.diskCache.getString(toKey(id), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Reads all of value 1, the metadata bytes, into memory; null when the entry is missing, has
     * no such stream, or reading fails.
     */
    public final byte[] getBytes(String id, int expiredAtSecond) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        byte[] bytes = null;
        if (this.diskCache != null) {
            Closeable closeable = null;
            try {
                String key = toKey(id);
                DiskCache.Snapshot snapshotRef = this.diskCache.get(key);
                if (snapshotRef != null) {
                    if (expiredAtSecond >= 0) {
                        this.diskCache.setExpiry(key, TimeUnit.SECONDS.toMillis((long) expiredAtSecond));
                    }
                    InputStream inputStream = snapshotRef.getInputStream(1);
                    if (inputStream != null) {
                        BufferedSource source = Okio.buffer(Okio.source(inputStream));
                        if (source != null) {
                            bytes = source.readByteArray();
                        }
                        closeable = source;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on both success and failure, so the source opened above is always closed.
                Util.closeQuietly(closeable);
            }
        }
        return bytes;
    }

    /**
     * The editor goes to the caller uncommitted; when expiredAtSecond is 0 or more, the expiry is
     * set before anything is written to the entry.
     */
    public final DiskCache.Editor edit(String id, int expiredAtSecond) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        DiskCache.Editor editorRef = null;
        if (this.diskCache != null) {
            try {
                String key = toKey(id);
                DiskCache.Editor editorRef2 = this.diskCache.edit(key);
                if (editorRef2 != null) {
                    if (expiredAtSecond >= 0) {
                        this.diskCache.setExpiry(key, TimeUnit.SECONDS.toMillis((long) expiredAtSecond));
                    }
                    editorRef = editorRef2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return editorRef;
    }

    public final void flushCache() {
        if (this.diskCache != null) {
            try {
                this.diskCache.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean putBitmap(String id, Bitmap bitmap) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");
        // Mask 16 makes expiredAtSecond -1, so a PNG with no metadata is stored and any expiry
        // stays as it is.
        return writeEntry$default(this, id, bitmap, Bitmap.CompressFormat.PNG, null, 0, 16, null);
    }

    public static boolean writeEntry$default(ResourceCache resourceCache, String id, Bitmap bitmap, Bitmap.CompressFormat compressFormat, byte[] meta, int expiredAtSecond, int defaultMask, Object marker) {
        // Bit 16 of defaultMask marks expiredAtSecond as defaulted and sets it to -1; every other
        // argument passes through as given.
        if ((defaultMask & 16) != 0) {
            expiredAtSecond = -1;
        }
        return resourceCache.writeEntry(id, bitmap, compressFormat, meta, expiredAtSecond);
    }

    // Index 0 of the disk entry holds the bitmap, index 1 the optional metadata
    public final boolean writeEntry(String id, Bitmap bitmap, Bitmap.CompressFormat format, byte[] meta, int expiredAtSecond) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(format, "format");
        if (this.diskCache == null) {
            return false;
        }
        BufferedOutputStream bufferedOutputStream = null;
        BufferedSink sink = null;
        DiskCache.Editor editor = null;
        try {
            String key = toKey(id);
            // A null bitmap deletes the entry and counts as success.
            if (bitmap == null) {
                this.diskCache.remove(key);
                return true;
            }
            editor = this.diskCache.edit(key);
            if (editor == null) {
                return false;
            }
            BufferedOutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
            // The boolean result of compress is not checked; a failed encode still leads on to the
            // commit.
            bitmap.compress(format, 100, out);
            out.flush();
            bufferedOutputStream = out;
            // Empty metadata writes no value 1.
            if (meta != null && meta.length != 0) {
                BufferedSink metaSink = Okio.buffer(Okio.sink(editor.newOutputStream(1)));
                if (metaSink != null) {
                    metaSink.write(meta);
                    metaSink.flush();
                }
                sink = metaSink;
            }
            // Commit follows both writes and precedes the flush; the expiry is applied only once
            // both have succeeded.
            editor.commit();
            this.diskCache.flush();
            if (expiredAtSecond >= 0) {
                this.diskCache.setExpiry(key, TimeUnit.SECONDS.toMillis((long) expiredAtSecond));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Drops the values written so far; after a commit they are already in place.
            if (editor != null) {
                editor.abort();
            }
            return false;
        } finally {
            // Both output streams are closed whether the write succeeded or failed, including
            // after a commit.
            Util.closeQuietly(bufferedOutputStream);
            Util.closeQuietly(sink);
        }
    }

    private final LruCache<String, List<CacheValue>> getLruCache() {
        Lazy lazy = this.lruCacheHolder;
        KProperty property = $$delegatedProperties[0];
        // The first call runs CacheFactory; later calls return the same LruCache.
        return (LruCache) lazy.getValue();
    }
}
