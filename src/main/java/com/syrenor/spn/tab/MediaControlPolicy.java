/*
 * Decides whether a page's media controls are overridden, for
 * TabExtensionClient.shouldOverrideMediaControls, which passes the engine's string, the page URL
 * and a flag. The class holds no per-call state, and its private constructor leaves DEFAULT as the
 * only instance through which callers reach it.
 */
package com.syrenor.spn.tab;

import kotlin.collections.SetsKt;

import java.util.Set;

public final class MediaControlPolicy {
    public static final MediaControlPolicy DEFAULT = new MediaControlPolicy();
    private static Set<String> firstMediaHosts = SetsKt.setOf(new String[]{"m.youtube.com", "facebook.com", "twitter.com"});
    private static Set<String> secondMediaHosts = SetsKt.setOf(new String[]{"m.youtube.com", "facebook.com", "twitter.com"});
    private static Set<String> thirdMediaHosts = SetsKt.setOf(new String[]{"m.youtube.com", "facebook.com", "twitter.com"});
    private static Set<String> fourthMediaHosts = SetsKt.setOf(new String[]{"m.youtube.com", "facebook.com", "twitter.com"});

    private MediaControlPolicy() {
    }

    // Media controls are never overridden.
    public final boolean shouldOverride(String str, String str2, boolean z) {
        return false;
    }
}
