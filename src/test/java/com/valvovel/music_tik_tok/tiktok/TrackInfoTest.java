/*
 * Tests three AsyncTask-based readers of track details, each run on AsyncTask's executor and
 * finished on the main looper by run(). TrackFetcher is pointed at a MediaHost stream and at
 * one-shot sockets that answer badly, with its listener callbacks logged in calls in order.
 * AssetTrackTask and UrlTrackTask read tags that Robolectric's ShadowMediaMetadataRetriever is
 * primed with for matching data sources.
 */
package com.valvovel.music_tik_tok.tiktok;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediahost.MediaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Listener callbacks in order: "info" for stream details, "<url> <code>" for an error.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Not reset between fetches, so after a fetch with no info callback it still holds the
     * previous value.
     */
    private StreamInfo received;

    @Test
    public void fetcherReportsTheStreamFiguresOfTheStandIn() throws Exception {
        MediaHost host = MediaHost.start(0, new File("stubs/media"));
        try {
            String stream = "http://localhost:" + host.getPort() + MediaHost.STREAM_PATH;
            // The stream is opened and a byte read before fetching, and held open during it; the
            // expected counts of one listener rest on that open connection.
            try (InputStream audio = new URL(stream).openStream()) {
                assertTrue(audio.read() >= 0);
                StreamInfo info = fetch(stream);
                assertEquals(Arrays.asList("info"), calls);
                assertEquals(1, info.currentListeners);
                assertEquals(1, info.status);
                assertEquals(1, info.peakListeners);
                assertEquals(MediaHost.MAX_LISTENERS, info.maxListeners);
                assertEquals(1, info.uniqueListeners);
                assertEquals(MediaHost.BITRATE, info.bitrate);
                assertEquals(MediaHost.STREAM_FILE, info.getSongTitle());
            }
        } finally {
            host.stop();
        }
    }

    @Test
    public void fetcherReportsABadAnswerBeforeTheEmptyInfo() throws Exception {
        String icy = answerOnce("ICY 200 OK\r\nicy-name: Live\r\n\r\nRIFF");
        // An ICY status line is expected to yield error -1 and a text/html page -3, each followed
        // by the shared StreamInfo.empty() instance.
        assertSame(StreamInfo.empty(), fetch(icy));
        String page = answerOnce("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>Offline</body></html>");
        assertSame(StreamInfo.empty(), fetch(page));
        assertEquals(Arrays.asList(icy + " -1", "info", page + " -3", "info"), calls);
    }

    @Test
    public void tagTasksReadTheTagsOrGiveNull() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 and length 100 match the AssetFileDescriptor passed below, so the shadow finds
        // this metadata for the task's source.
        DataSource asset = DataSource.toDataSource(pfd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String url = "http://localhost/tagged.mp3";
        // Tags are registered for this URL with an empty header map; the untagged URL below has
        // none registered.
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DATE, "20240105T000000.000Z");

        List<TrackInfoResult> results = new ArrayList<>();
        run(new AssetTrackTask(results::add), new AssetFileDescriptor(pfd, 0, 100));
        run(new UrlTrackTask(results::add), url);
        run(new UrlTrackTask(results::add), "http://localhost/untagged.mp3");

        assertEquals(3, results.size());
        TrackInfoResult tags = results.get(0);
        assertEquals(Arrays.asList("Song", "Singer", "Album", "1999"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
        tags = results.get(1);
        // No YEAR tag is set for the URL, so the expected "2024" is the first four characters of
        // the DATE value; title and album have no tags and come back null.
        assertEquals(Arrays.asList(null, "Band", null, "2024"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
        // An untagged source gives a null result, not an object with null fields.
        assertNull(results.get(2));
    }

    private StreamInfo fetch(String url) throws Exception {
        run(new TrackFetcher(new TrackFetcher.FetchListener() {
            @Override
            public void onStreamInfoReceived(StreamInfo info) {
                calls.add("info");
                received = info;
            }

            @Override
            public void onFetchError(String badHtmlUrl, int errorCode) {
                calls.add(badHtmlUrl + " " + errorCode);
            }
        }), url);
        return received;
    }

    /** Runs the task on AsyncTask's executor, then delivers its result on the main looper. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get blocks until doInBackground ends and throws TimeoutException after 30 seconds;
        // onPostExecute is still queued on the main looper until the idle below.
        task.execute(params).get(30, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    /** A server that reads one request and sends the given answer. */
    private static String answerOnce(String answer) throws Exception {
        // Port 0 picks a free port on the loopback address, with a backlog of one connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both sockets close once the answer is written, which ends the response since it
            // carries no length.
            try (ServerSocket s = server; Socket client = s.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                // readLine returns null if the client closes early, and the exception lands in the
                // catch below.
                while (!request.readLine().isEmpty()) {
                    // the request head
                }
                client.getOutputStream().write(answer.getBytes("ISO-8859-1"));
            } catch (Exception e) {
                // the fetch then fails with -2
            }
        }).start();
        return "http://localhost:" + server.getLocalPort() + "/;stream.mp3";
    }
}
