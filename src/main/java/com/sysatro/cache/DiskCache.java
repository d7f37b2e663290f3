/*
 * Keeps one flat directory with no journal, so existence, last use and expiry are all read back
 * from the file system. open checks the arguments and creates the directory. edit returns an
 * Editor that writes .tmp files and then commits or aborts them. get returns a Snapshot that opens
 * value files on demand and marks the entry as used. flush evicts whole keys, oldest first.
 */
package com.sysatro.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import okio.Okio;

/**
 * Disk store behind ResourceCache: each entry is a set of files KEY.0 .. KEY.(valueCount-1) in one
 * directory. An edit writes KEY.i.tmp files and commit renames them into place. An entry may carry
 * an expiry time (KEY.exp); once passed, get treats it as absent and removes it. flush trims the
 * oldest entries (by last use) until the directory is within maxSize.
 */
public final class DiskCache {
    private final File directory;
    private final int valueCount;
    /**
     * A limit in bytes, compared with the summed length of every file in the directory, temporary
     * and expiry files included.
     */
    private final long maxSize;

    private DiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize <= 0 || valueCount <= 0");
        }
        // A missing directory is created with its parents; if that fails, open throws.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        return new DiskCache(directory, valueCount, maxSize);
    }

    File getCleanFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File getExpiryFile(String key) {
        return new File(directory, key + ".exp");
    }

    /**
     * Reads the absolute time in milliseconds stored by setExpiry. A file that cannot be read or
     * parsed counts as not expired.
     */
    private synchronized boolean isExpired(String key) {
        File exp = getExpiryFile(key);
        if (!exp.exists()) return false;
        try (okio.BufferedSource src = Okio.buffer(Okio.source(exp))) {
            long at = Long.parseLong(src.readUtf8().trim());
            return System.currentTimeMillis() > at;
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns null when the entry has no first value or has expired. */
    public synchronized Snapshot get(String key) throws IOException {
        // Only value 0 decides whether the entry exists; other values may still be missing.
        File first = getCleanFile(key, 0);
        if (!first.exists()) return null;
        if (isExpired(key)) {
            remove(key);
            return null;
        }
        long now = System.currentTimeMillis();
        // Touching every value file is what gives flush its last-use order. A missing file just
        // fails to update.
        for (int i = 0; i < valueCount; i++) {
            getCleanFile(key, i).setLastModified(now);
        }
        // The Snapshot holds only the key. If the entry is removed before a stream is opened,
        // getInputStream returns null.
        return new Snapshot(key);
    }

    public String getString(String key, int index) throws IOException {
        Snapshot snapshot = get(key);
        if (snapshot == null) return null;
        InputStream in = snapshot.getInputStream(index);
        if (in == null) return null;
        try (okio.BufferedSource src = Okio.buffer(Okio.source(in))) {
            return src.readUtf8();
        }
    }

    public synchronized Editor edit(String key) {
        return new Editor(key);
    }

    /** Keeps the entry until the given time, in milliseconds from now. */
    public synchronized void setExpiry(String key, long millisFromNow) throws IOException {
        // The stored time is now plus the offset: at 1000 with 500 it writes 1500, and a get after
        // 1500 removes the entry. commit deletes this file, so setExpiry must come after commit.
        okio.BufferedSink sink = Okio.buffer(Okio.sink(getExpiryFile(key)));
        sink.writeUtf8(String.valueOf(System.currentTimeMillis() + millisFromNow));
        sink.close();
    }

    public synchronized boolean remove(String key) {
        boolean removed = false;
        for (int i = 0; i < valueCount; i++) {
            // The result is true if any value file was deleted; the expiry file is not counted.
            removed |= getCleanFile(key, i).delete();
        }
        getExpiryFile(key).delete();
        return removed;
    }

    public synchronized void flush() {
        // listFiles returns null when the directory cannot be listed, and then nothing is trimmed.
        File[] files = directory.listFiles();
        if (files == null) return;
        long size = 0;
        for (File f : files) size += f.length();
        if (size <= maxSize) return;
        // Oldest last-modified first, so entries untouched by get go before recently read ones.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            if (size <= maxSize) break;
            String name = f.getName();
            // The key is the text before the first dot, so "abc.0.tmp" gives "abc". Names without
            // a dot, or starting with one, are skipped.
            int dot = name.indexOf('.');
            if (dot <= 0) continue;
            String key = name.substring(0, dot);
            // All files of the key, temporary and expiry ones included, are subtracted before
            // deletion. A later file of an already evicted key finds none and changes nothing.
            for (File g : directory.listFiles((dir, n) -> n.startsWith(key + "."))) {
                size -= g.length();
            }
            remove(key);
            // remove deletes only value and expiry files, so leftover .tmp files of the key are
            // deleted here.
            for (File g : directory.listFiles((dir, n) -> n.startsWith(key + "."))) {
                g.delete();
            }
        }
    }

    public final class Snapshot {
        private final String key;

        Snapshot(String key) {
            this.key = key;
        }

        /** Null when this value was never written. */
        public InputStream getInputStream(int index) {
            try {
                return new FileInputStream(getCleanFile(key, index));
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }

    public final class Editor {
        private final String key;
        private final File[] dirty;

        Editor(String key) {
            this.key = key;
            // One temporary file per value index; an index outside 0..valueCount-1 throws in
            // newOutputStream.
            this.dirty = new File[valueCount];
            for (int i = 0; i < valueCount; i++) {
                dirty[i] = new File(directory, key + "." + i + ".tmp");
            }
        }

        /** A value file that cannot be created gives a stream that drops what is written. */
        public OutputStream newOutputStream(int index) {
            try {
                // Creates or truncates the temporary file, so a second stream for the same index
                // starts over.
                return new FileOutputStream(dirty[index]);
            } catch (FileNotFoundException e) {
                // Only write(int) is overridden; the inherited array writes pass through it, so
                // everything is dropped.
                return new OutputStream() {
                    @Override
                    public void write(int b) {
                    }
                };
            }
        }

        /** Moves the written values into place; values not written in this edit are dropped. */
        public void commit() throws IOException {
            synchronized (DiskCache.this) {
                for (int i = 0; i < valueCount; i++) {
                    File clean = getCleanFile(key, i);
                    if (dirty[i].exists()) {
                        clean.delete();
                        // A failed rename throws midway, and the indexes before it are already in
                        // place.
                        if (!dirty[i].renameTo(clean)) {
                            throw new IOException("cannot commit " + clean);
                        }
                    } else {
                        // A value not written in this edit loses its old clean file too.
                        clean.delete();
                    }
                }
                // Clearing the expiry makes a rewritten entry start without the old deadline.
                getExpiryFile(key).delete();
            }
        }

        public void abort() {
            // Only temporary files are deleted, so a previously committed entry stays readable.
            for (File f : dirty) f.delete();
        }
    }
}
