package com.valvovel.music_tik_tok.tiktok;

/**
 * Statistics of a live stream, as its SHOUTcast server reports them on its 7.html page.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one instance that stands for "no statistics"; callers compare with ==. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
