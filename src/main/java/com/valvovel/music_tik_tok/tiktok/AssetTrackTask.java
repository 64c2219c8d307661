/*
 * Reads the tags of one asset track. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range, and readTags collects the fields from it. onPostExecute then hands the
 * result, or null, to the listener. The task closes both the retriever and the descriptor, so the
 * caller gives up the descriptor when it starts the task.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor.
 */
class AssetTrackTask extends MetadataTask<AssetFileDescriptor, TrackInfoResult> {
    private final TrackInfoListener listener;

    AssetTrackTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfoResult doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's own bytes within the file the
            // descriptor opens.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Both frees sit in finally, so they run after success, after a caught failure and
            // after the early return.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        listener.onTrackInfoReceived(result);
    }

    /** The title, artist, album and year of the retriever's source; null when it has none of them. */
    static TrackInfoResult readTags(MediaMetadataRetriever retriever) {
        TrackInfoResult result = new TrackInfoResult();
        result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (result.artist == null) {
            result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        // Year falls back to the first four characters of the date tag. For example, a date of
        // 20190412T000000 gives 2019, while a date shorter than four characters is ignored.
        if (result.year == null && date != null && date.length() >= 4) {
            result.year = date.substring(0, 4);
        }
        // A result with every field null becomes null, so the listener treats it like a failed
        // read.
        if (result.title == null && result.artist == null && result.album == null && result.year == null) {
            return null;
        }
        return result;
    }
}
