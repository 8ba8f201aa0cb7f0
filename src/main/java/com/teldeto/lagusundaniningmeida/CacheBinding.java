package com.teldeto.lagusundaniningmeida;

// What a bound client sees of the download cache (AudioCacheService), and the listener told of
// each cache item's state change.
public interface CacheBinding {

    interface Listener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
