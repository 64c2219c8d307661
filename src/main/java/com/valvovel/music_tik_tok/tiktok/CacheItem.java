package com.valvovel.music_tik_tok.tiktok;

/**
 * One entry of an AudioCacheMap, keyed there by the track's uri.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The file was downloaded and is kept.
     */
    public boolean keep;
    /**
     * A bare name inside the cache directory or an absolute path; "" if none.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Saved playback position in ms.
     */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
