/*
 * Operations that AudioCacheService offers its bound clients, keyed by track uri. They cover
 * looking up entries and their file names or paths, changing progress, state and the keep flag,
 * and starting, cancelling or deleting downloads.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheController
{
    interface StatusListener
    {
        /**
         * Receives the key and the new state of an entry whenever it changes.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getItem(String uri);

    String getDirectory();

    String getFileName(String uri);

    String getFilePath(String uri);

    String getCachePath(String fileName);

    boolean isAvailable(String uri);

    boolean hasEntry(String uri);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState state);

    void setStatus(String uri, CacheItem.CacheState status);

    void setKeepFlag(String uri, boolean keepFlag);

    void selectFile(String fileName);

    void mergeAndDelete(String fileName);

    boolean downloadDefault(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);
}
