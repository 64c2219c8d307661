package com.valvovel.music_tik_tok.tiktok;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from its SHOUTcast server's status page 7.html, whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class TrackFetcher extends MetadataTask<String, StreamInfo> {

    interface FetchListener {
        /** The parsed info, or StreamInfo.empty() on any failure. */
        void onStreamInfoReceived(StreamInfo info);

        /**
         * Called before onStreamInfoReceived(StreamInfo.empty()) when the fetch fails: -1 no valid
         * HTTP answer, -2 I/O error, -3 not a status page, > 0 the HTTP status.
         */
        default void onFetchError(String badHtmlUrl, int errorCode) {
        }
    }

    // A SHOUTcast v1 server sends its pages only to browsers, and the stream to anyone else.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 4096;

    private final FetchListener listener;
    private String streamUrl;
    private int errorCode;

    TrackFetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorCode = responseCode;
                return null;
            }
            StreamInfo info = parse(readPage(connection.getInputStream()));
            if (info == null) {
                errorCode = -3;
            }
            return info;
        } catch (ProtocolException e) {
            errorCode = -1;
        } catch (IOException e) {
            errorCode = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        if (result == null) {
            listener.onFetchError(streamUrl, errorCode);
            result = StreamInfo.empty();
        }
        listener.onStreamInfoReceived(result);
    }

    private static String readPage(InputStream in) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            while (length < buffer.length && (count = input.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
            return new String(buffer, 0, length, "UTF-8");
        }
    }

    private static StreamInfo parse(String page) {
        // fromHtml drops the tags and decodes the entities; the title may hold commas
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
