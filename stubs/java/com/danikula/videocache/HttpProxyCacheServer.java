/*
 * Stand-in for AndroidVideoCache's HttpProxyCacheServer, as a small download cache without a
 * proxy: getProxyUrl gives a cached video's local file:// URL; for one not yet cached it starts a
 * download into the cache folder on a background thread and gives the original URL to play
 * meanwhile. Listeners hear the download's progress; the oldest files go past maxCacheSize.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpProxyCacheServer {

    public static class Builder {

        private final Context mContext;
        private long mMaxCacheSize = 512 * 1024 * 1024;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder maxCacheSize(long bytes) {
            mMaxCacheSize = bytes;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(new File(mContext.getCacheDir(), "video-cache"), mMaxCacheSize);
        }
    }

    private final File mCacheDir;
    private final long mMaxCacheSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Touched on the main thread only. */
    private final Map<String, List<CacheListener>> mListeners = new HashMap<>();
    private final Set<String> mDownloading = new HashSet<>();

    private HttpProxyCacheServer(File cacheDir, long maxCacheSize) {
        mCacheDir = cacheDir;
        mMaxCacheSize = maxCacheSize;
    }

    public void registerCacheListener(CacheListener listener, String url) {
        mListeners.computeIfAbsent(url, u -> new ArrayList<>()).add(listener);
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> listeners : mListeners.values()) {
            listeners.remove(listener);
        }
    }

    /** Stops this cache for its owner: no listener hears of a download any more. */
    public void shutdown() {
        // This stub only clears listeners, so downloads already running go on writing to the
        // cache; the library's shutdown also stops its local proxy server.
        mListeners.clear();
    }

    public String getProxyUrl(final String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        if (mDownloading.add(url)) {
            new Thread(() -> download(url)).start();
        }
        return url;
    }

    private File cacheFile(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // Files here are named by the URL's MD5 alone, while the library's default name
            // generator also appends the URL's file extension.
            return new File(mCacheDir, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void download(final String url) {
        File file = cacheFile(url);
        File partial = new File(file.getPath() + ".download");
        try {
            mCacheDir.mkdirs();
            URLConnection connection = new URL(url).openConnection();
            long length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int reported = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percents = length > 0 ? (int) Math.min(99, done * 100 / length) : 0;
                    if (percents != reported) {
                        notifyListeners(partial, url, reported = percents);
                    }
                }
            }
            if (partial.renameTo(file)) {
                notifyListeners(file, url, 100);
                trim();
            }
        } catch (IOException e) {
            partial.delete();
        } finally {
            mMainHandler.post(() -> mDownloading.remove(url));
        }
    }

    private void notifyListeners(final File file, final String url, final int percents) {
        mMainHandler.post(() -> {
            List<CacheListener> listeners = mListeners.get(url);
            if (listeners != null) {
                for (CacheListener listener : new ArrayList<>(listeners)) {
                    listener.onCacheAvailable(file, url, percents);
                }
            }
        });
    }

    /** Deletes the least recently used files until the cache fits in maxCacheSize. */
    private synchronized void trim() {
        File[] files = mCacheDir.listFiles((dir, name) -> !name.endsWith(".download"));
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        for (int i = 0; size > mMaxCacheSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
