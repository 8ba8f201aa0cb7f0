package com.teldeto.lagusundaniningmeida;

// The download cache's settings: the app has no settings screen for them, so they are fixed.
public final class CacheSettings {

    private CacheSettings() {
    }

    // Whether tracks may be downloaded to the cache at all.
    public static boolean isEnabled() {
        return true;
    }

    // Whether tracks left queued (e.g. a download cut off when the app stopped) are fetched again
    // when a screen syncs with the cache.
    public static boolean isAutoFetch() {
        return true;
    }
}
