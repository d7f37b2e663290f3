package com.d.a.storage;

import android.content.Context;

import com.http.cache.CacheEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import us.zaltemex.common.cache.Md5Util;

/**
 * Keeps each entry in its own file in the app's cache folder, named by the MD5 of the key. A
 * missing or unreadable entry reads as null.
 */
public class DefaultCacheStore implements CacheStore {
	private final File dir;

	public DefaultCacheStore (Context ctx) {
		dir = new File(ctx.getCacheDir(), "http_cache");
	}

	@Override
	public void put (String key, CacheEntry entry) {
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileFor(key)))) {
			out.writeObject(entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public CacheEntry get (String key) {
		File file = fileFor(key);
		if (!file.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (CacheEntry) in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private File fileFor (String key) {
		return new File(dir, Md5Util.md5OfString(key));
	}
}
