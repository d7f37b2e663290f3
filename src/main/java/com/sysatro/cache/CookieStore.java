package com.sysatro.cache;

import b.f.b.k;

import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookies are held in memory only.
 */
public final class CookieStore implements CookieJar {
	private final HashMap<String, List<Cookie>> cookies = new HashMap<String, List<Cookie>>();

	public CookieStore() {
	}

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		k.j(url, "url");
		k.j(cookies, "cookies");
		// Cookies are keyed by host only; each save replaces the host's previous list rather than
		// merging.
		this.cookies.put(url.host(), cookies);
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl url) {
		k.j(url, "url");
		List<Cookie> list = this.cookies.get(url.host());
		if (list == null) {
			list = b.a.h.emptyList();
		}

		return list;
	}
}
