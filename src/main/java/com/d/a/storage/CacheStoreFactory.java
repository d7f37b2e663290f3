/*
 * Builds the CacheStore for a Context; each call returns a new DefaultCacheStore.
 */
package com.d.a.storage;

import android.content.Context;

public class CacheStoreFactory {

	public static CacheStore create (Context ctx) {
		return new DefaultCacheStore(ctx);
	}
}
