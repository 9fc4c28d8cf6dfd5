/*
 * Stand-in for AndroidVideoCache's CacheListener: told on the main thread how much of a video
 * HttpProxyCacheServer has cached so far.
 */
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
