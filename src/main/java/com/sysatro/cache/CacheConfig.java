/*
 * Holds cache settings: memory and disk size limits, a root directory with cache and image
 * sub-directory names, and memory-first and debug flags. The Context is not stored directly. It
 * sits behind a LazyValue whose ContextLookup resolves the application context when getContext is
 * called. The root directory comes from the context's cache directory, with a fixed path used when
 * none is available. copy builds a new config from the resolved context and then overwrites every
 * setting, so the copy matches the source whatever its constructor derived.
 */
package com.sysatro.cache;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import com.sysatro.busy.LazyValue;

import java.io.File;

public final class CacheConfig {
    /**
     * Property reference handed to LazyValue.getValue for the sContext property; getContext reads
     * index 0.
     */
    static final KProperty[] delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CacheConfig.class), "sContext", "getSContext()Landroid/content/Context;"))};
    public static final Companion Companion = new Companion(null);
    /**
     * Evaluates ContextLookup to produce the application context, or null when no context was
     * given.
     */
    private final LazyValue contextLazy;
    private long memoryCacheSize;
    private long diskCacheSize;
    private String directory;
    private String cacheSubDir;
    private String imageSubDir;
    private boolean memoryFirst;
    private boolean debug;

    public boolean isMemoryFirst() {
        return this.memoryFirst;
    }


    public long getMemoryCacheSize() {
        return this.memoryCacheSize;
    }


    public long getDiskCacheSize() {
        return this.diskCacheSize;
    }


    public String getDirectory() {
        return this.directory;
    }


    public void setDirectory(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.directory = value;
    }


    public String getCacheSubDir() {
        return this.cacheSubDir;
    }


    public void setCacheSubDir(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.cacheSubDir = value;
    }


    public String getImageSubDir() {
        return this.imageSubDir;
    }


    public void setImageSubDir(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.imageSubDir = value;
    }


    public boolean isDebug() {
        return this.debug;
    }


    /**
     * The only constructor that sets memoryFirst; the one-argument form leaves it false.
     */
    public CacheConfig(Context context, boolean z) {
        this(context);
        this.memoryFirst = z;
    }

    public CacheConfig(Context context) {
        this.contextLazy = new LazyValue((Function0) (new CacheConfig.ContextLookup(context)));
        // 52428800 bytes is 50 × 1024 × 1024, the same default for memory and disk.
        this.memoryCacheSize = 52428800L;
        this.diskCacheSize = 52428800L;
        File cacheDir;
        String absolutePath;
        // The assignment inside the condition makes a null cache directory fall through to the
        // same null branch as a null context.
        if (context == null || (cacheDir = context.getCacheDir()) == null) {
            absolutePath = null;
        } else {
            absolutePath = cacheDir.getAbsolutePath();
        }

        // Used whenever absolutePath is null, i.e. no context or no cache directory.
        this.directory = absolutePath != null ? absolutePath : "/storage/emulated/0/box";
        this.cacheSubDir = "/cache";
        this.imageSubDir = "/image";
    }


/**
 * Holds no members; the marker constructor only forwards to the private one.
 */
public static final class Companion {
    private Companion() {
    }

    public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this();
    }

}


    public final Context getContext() {
        return (Context) this.contextLazy.getValue(this, delegatedProperties[0]);
    }

    /**
     * The new instance receives the already-resolved application context, and directory is then
     * copied over whatever its constructor derived from that context.
     */
    public final CacheConfig copy() {
        CacheConfig config = new CacheConfig(this.getContext());
        config.memoryCacheSize = this.memoryCacheSize;
        config.diskCacheSize = this.diskCacheSize;
        config.directory = this.directory;
        config.cacheSubDir = this.cacheSubDir;
        config.imageSubDir = this.imageSubDir;
        config.memoryFirst = this.memoryFirst;
        config.debug = this.debug;
        return config;
    }

    /**
     * Lambda of arity 0 that returns the application context of the captured context, or null if
     * that context is null.
     */
    static final class ContextLookup extends Lambda implements Function0 {
        final Context context;

        ContextLookup(Context context) {
            super(0);
            this.context = context;
        }

        @Override
        public Object invoke() {
            return this.applicationContext();
        }

        public final Context applicationContext() {
            Context context = this.context;
            return context != null ? context.getApplicationContext() : null;
        }
    }


}
