/*
 * Base for typed results: optional response headers plus a source Event that must not be null.
 */
package com.sysatro.bitmap;

import com.sysatro.cache.Event;

import okhttp3.Headers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseResult {
    @Nullable
    public abstract Headers getHeaders();

    @NotNull
    public abstract Event getSource();
}
