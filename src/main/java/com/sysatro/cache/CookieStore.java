/*
 * In-memory CookieJar keyed by host name, shared by its two synchronized methods. Saving replaces
 * the whole cookie list for that host. Loading returns the stored list, or an empty list for an
 * unknown host.
 */
package com.sysatro.cache;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class CookieStore implements CookieJar {
	private final HashMap<String, List<Cookie>> cookies = new HashMap<String, List<Cookie>>();

	public CookieStore() {
	}

	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		Intrinsics.checkParameterIsNotNull(url, "url");
		Intrinsics.checkParameterIsNotNull(cookies, "cookies");
		// Replaces rather than merges, so a later response for the same host discards the cookies
		// saved before.
		this.cookies.put(url.host(), cookies);
	}

	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		Intrinsics.checkParameterIsNotNull(url, "url");
		List<Cookie> list = this.cookies.get(url.host());
		if (list == null) {
			list = kotlin.collections.CollectionsKt.emptyList();
		}

		return list;
	}
}
