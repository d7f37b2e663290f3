/*
 * Keyed storage contract: put stores a CacheEntry under a string key, and get looks one up by that
 * key.
 */
package com.d.a.storage;

import com.http.cache.CacheEntry;

public interface CacheStore {
	public void	put (String key, CacheEntry entry);
	public CacheEntry get (String key);
}
