package com.valvovel.music_tik_tok.tiktok;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by its address: an http(s) url, a file:// uri or a file path.
 */
class UrlTrackTask extends MetadataTask<String, TrackInfoResult> {
    private final TrackInfoListener listener;

    UrlTrackTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfoResult doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // The overload that takes a headers map is the one that accepts a network url;
                // here the map is empty.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file://") ? Uri.parse(url).getPath() : url);
            }
            // Tag reading is shared with AssetTrackTask, so both tasks fill TrackInfoResult the
            // same way.
            return AssetTrackTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The finally runs even after a failed setDataSource, so the retriever is released
                // in every case.
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        listener.onTrackInfoReceived(result);
    }
}
