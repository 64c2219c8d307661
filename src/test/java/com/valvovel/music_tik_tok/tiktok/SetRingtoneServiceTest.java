/*
 * Drives SetRingtoneService with the item, folder and ringtone-type extras and checks what it
 * leaves behind. That means the copied file in the public directory for that type, the row it
 * inserted through the media provider, and the type's default ringtone URI. A small MediaProvider
 * registered under MediaStore's authority keeps inserted rows in a map, so the default URI's id
 * leads straight to the row written. run() starts the service and polls the main looper until a
 * first local broadcast arrives.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mediahost.MediaHost;

/** The "Set as" job of SetRingtoneService, started with the extras that the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends the service's media inserts and deletes to
        // this provider.
        media = Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void assetBecomesRingtoneAndUrlTrackBecomesAlarmSound() throws Exception {
        // An asset track is read from the assets folder named by EXTRA_AUDIO_FOLDER, hence the
        // source path under src/main/assets/Audio580132.
        assertSetAs(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET), "Audio580132",
                RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                new File("src/main/assets/Audio580132/tone.wav"));
        // Port 0 lets the host take any free port, read back through getPort.
        MediaHost host = MediaHost.start(0, new File("stubs/media"));
        try {
            // A URL track needs no folder, so null is passed.
            assertSetAs(new AudioItem("http://localhost:" + host.getPort() + "/song.wav", "Song", "", AudioItem.TrackType.URL),
                    null, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
                    new File("stubs/media/song.wav"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void unreadableTrackBroadcastsErrorAndChangesNoDefault() throws Exception {
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        run(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), "Audio580132",
                RingtoneManager.TYPE_NOTIFICATION, SetRingtoneService.BROADCAST_ERROR);
        // A failed job must leave the notification default as it was and insert no row.
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }

    /**
     * Expects the copy at the type's public directory plus "<title>.wav", e.g. Ringtones/Tone.wav
     * for the first case, with the same bytes as the source. The id ending the new default URI for
     * the type keys the row, whose DATA must be that path and whose flag column must be true.
     */
    private void assertSetAs(AudioItem item, String folder, int type, String directory, String flag, File source)
            throws Exception {
        run(item, folder, type, SetRingtoneService.BROADCAST_RINGTONE_SET);
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), item.title + ".wav");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(file.toPath()));
        ContentValues row = media.rows.get(ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(context, type)));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
    }

    /** Starts the service as Android would and waits for its broadcast. */
    private void run(AudioItem item, String folder, int type, String awaited) throws InterruptedException {
        broadcasts.clear();
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // The wait ends at the first broadcast; the exact-list check below then requires it to be
        // the only one so far and the awaited action.
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of(awaited), broadcasts);
    }

    /** The media provider's part that the job uses: rows by id, their MIME type, delete by DATA. */
    public static class MediaProvider extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * Starts at 0, so the first insert gets id 1 and the ids follow the insert order.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are kept as given, so the test reads back exactly what the service
            // inserted.
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The selection string is ignored; every row whose DATA equals the first argument
            // goes, and the result is 1 whenever at least one was removed.
            return rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // Answers the MIME type stored in the inserted row that the URI's trailing id names.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries and updates are not served: null cursor, zero rows changed.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
