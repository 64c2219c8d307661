/*
 * Runs HTTP downloads requested by start intents, keyed by source uri, one Runnable per uri on a
 * cached thread pool. Each download writes to a ".part" file beside its target and renames it to
 * the target only after a complete, uncancelled transfer, then broadcasts DOWNLOADED, CANCELLED or
 * ERROR, after an opening DOWNLOADING and periodic PROGRESS broadcasts. The map of running
 * downloads is written on the main thread in onStartCommand and from workers only through a post
 * back to the main thread, and the service stops itself once that map is empty.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP for AudioCacheService, each on its own thread so that a cancel request
 * reaches a running download. Every broadcast carries all the extras of its request.
 */
public class FileDownloader extends Service
{
    /**
     * Any intent carrying a source uri with an action other than this one is taken as a download
     * request.
     */
    static final String ACTION_CANCEL = "com.example.music_tik_tok.tiktok.FileDownloader.action.CANCEL";
    static final String DOWNLOADING_BROADCAST = "com.example.music_tik_tok.tiktok.FileDownloader.broadcast.DOWNLOADING";
    static final String PROGRESS_BROADCAST = "com.example.music_tik_tok.tiktok.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED_BROADCAST = "com.example.music_tik_tok.tiktok.FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED_BROADCAST = "com.example.music_tik_tok.tiktok.FileDownloader.broadcast.CANCELLED";
    static final String ERROR_BROADCAST = "com.example.music_tik_tok.tiktok.FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = "com.example.music_tik_tok.tiktok.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.music_tik_tok.tiktok.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.example.music_tik_tok.tiktok.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.music_tik_tok.tiktok.extra.TOTAL_BYTES";
    /**
     * Minimum gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The latest start id, so stopSelf applies to every request received so far.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * A download request starts a thread unless the uri is already being downloaded; a cancel
     * request flags the running download of its uri.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if(uri != null)
        {
            Download download = downloads.get(uri);
            if(ACTION_CANCEL.equals(intent.getAction()))
            {
                if(download != null)
                {
                    download.cancel();
                }
            }
            else if(download == null)
            {
                download = new Download(intent);
                downloads.put(uri, download);
                executor.execute(download);
            }
        }
        // A cancel for an unknown uri, or an intent without a uri, stops the service here if
        // nothing is running.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    private void stopIfIdle()
    {
        if(downloads.isEmpty())
        {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy()
    {
        for(Download download : downloads.values())
        {
            download.cancel();
        }
        // Running downloads were just flagged and disconnected; shutdown accepts no new tasks but
        // lets them finish their runs.
        executor.shutdown();
        super.onDestroy();
    }

    private class Download implements Runnable
    {
        private final Intent request;
        /**
         * Volatile because cancel sets these fields on the main thread while the worker reads
         * them.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent request)
        {
            this.request = request;
        }

        /**
         * Disconnecting ends a transfer that is blocked waiting for the server.
         */
        void cancel()
        {
            cancelled = true;
            // Read once into a local so the null check and the disconnect use the same connection.
            HttpURLConnection running = connection;
            if(running != null)
            {
                running.disconnect();
            }
        }

        @Override
        public void run()
        {
            final String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            // Example: target "/x/song.mp3" is written as "/x/song.mp3.part" until complete.
            File part = new File(target.getPath() + ".part");
            Intent result;
            try
            {
                result = download(uri, part, target);
            }
            catch(IOException e)
            {
                // A disconnect by cancel surfaces as an IOException during connect or read; the
                // flag tells it apart from a network failure, which becomes ERROR with the
                // exception text.
                result = cancelled ? reply(CANCELLED_BROADCAST) : error(e.toString());
            }
            // Deleted in every outcome; after a successful rename nothing remains at this path.
            part.delete();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removal happens on the main thread, where onStartCommand reads the map, so a
                    // request for this uri that arrives afterwards starts a fresh download.
                    downloads.remove(uri);
                    stopIfIdle();
                }
            });
            send(result);
        }

        private Intent download(String uri, File part, File target) throws IOException
        {
            // Sent before connecting, so a download cancelled right away still reports DOWNLOADING
            // first.
            send(reply(DOWNLOADING_BROADCAST));
            // Published before the flag check so that a cancel arriving from now on can disconnect
            // it.
            connection = (HttpURLConnection)new URL(uri).openConnection();
            try
            {
                if(cancelled)
                {
                    return reply(CANCELLED_BROADCAST);
                }
                // 15 s to connect and 30 s between reads; a timeout throws IOException and ends as
                // ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if(accept != null)
                {
                    connection.setRequestProperty("Accept", accept);
                }
                connection.connect();
                // A cancel that came while connecting had nothing to disconnect yet
                if(cancelled)
                {
                    return reply(CANCELLED_BROADCAST);
                }
                int code = connection.getResponseCode();
                // Any code other than 200 is an error, 206 and 304 included.
                if(code != HttpURLConnection.HTTP_OK)
                {
                    return error("HTTP " + code + ": " + uri);
                }
                String type = connection.getContentType();
                // Parameters are dropped and the type lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg"; no header gives "".
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if(unacceptable != null && unacceptable.contains(type))
                {
                    return error("Unacceptable content type " + type + ": " + uri);
                }
                // -1 when the server sends no length; passed on unchanged as the total.
                long total = connection.getContentLength();
                // reported starts at 0, so the first chunk read always triggers a PROGRESS
                // broadcast.
                long done = 0, reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try
                {
                    byte[] buffer = new byte[8192];
                    // Ends at end of stream (-1) or when the flag is set; the flag is checked
                    // after each read, so a chunk read after a cancel is not written.
                    for(int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer))
                    {
                        out.write(buffer, 0, count);
                        done += count;
                        if(System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS)
                        {
                            reported = System.currentTimeMillis();
                            send(reply(PROGRESS_BROADCAST).putExtra(EXTRA_PROGRESS_BYTES, done)
                                    .putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
                finally
                {
                    // Both streams are closed whether the loop finishes, is cancelled or throws.
                    out.close();
                    in.close();
                }
                if(cancelled)
                {
                    return reply(CANCELLED_BROADCAST);
                }
                // The part file sits in the target's directory, so a single rename puts the
                // finished file in place; a false result becomes an ERROR.
                if(!part.renameTo(target))
                {
                    return error("Unable to write " + target);
                }
                return reply(DOWNLOADED_BROADCAST);
            }
            finally
            {
                // Runs on every return path, including the early cancel and error returns.
                connection.disconnect();
            }
        }

        private Intent reply(String action)
        {
            // Copies every extra of the request, so receivers can match a reply to its request by
            // EXTRA_FROM_URI or any other extra they set.
            return new Intent(action).putExtras(request);
        }

        private Intent error(String message)
        {
            return reply(ERROR_BROADCAST).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        }

        private void send(Intent intent)
        {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
