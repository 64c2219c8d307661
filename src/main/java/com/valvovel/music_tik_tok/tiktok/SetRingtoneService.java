/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It reads the
 * track, asset folder and ringtone type from the extras, then copies the audio into the matching
 * public folder. It registers the copy in MediaStore and makes that entry the system default for
 * the type. Any IOException or RuntimeException along the way is logged and switches the result to
 * the error broadcast, so each request sends exactly one broadcast.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (the screens' "Set as" menu items): copies it
 * into the public folder for that type, enters it in MediaStore and makes it the default. Reports with a local
 * broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error result and becomes RINGTONE_SET only after every step has succeeded.
        String result = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // An intent without a type sets the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copy(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            // Writing the system default needs the WRITE_SETTINGS permission; without it the
            // SecurityException is caught below and reported as an error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the public Ringtones, Notifications or Alarms folder, named after its title. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        // The extension keeps its dot, or is empty when the name has none: song.mp3 gives .mp3.
        String extension = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')) : "";
        // Characters not allowed in file names, and control characters, become underscores: the
        // title AC/DC: Live becomes AC_DC_ Live.
        String title = item.title == null ? "" : item.title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // With a blank title the source name is reused: an untitled track whose uri ends in
        // song.mp3 is saved as song.mp3.
        File file = new File(dir, (title.isEmpty() ? fileName.substring(0, fileName.length() - extension.length()) : title)
                + extension);
        // The source is opened before the folder is made, so a track that cannot be opened leaves
        // no new folder behind.
        try (InputStream in = open(item, folder)) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Could not create " + dir);
            }
            // FileOutputStream truncates an existing file of the same name, so setting a track
            // with the same title again overwrites the earlier copy.
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are looked up under the folder when one is given: folder sounds and uri
            // a.mp3 open sounds/a.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            // Same ten-second connect and read timeouts as feed reading.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    /** Replaces any earlier MediaStore row of the file by one flagged for the type; returns its uri. */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        // Takes the text after the last dot, lowercased for the MIME lookup; a name without a dot
        // yields the whole name.
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removing any row for this path first keeps a repeated request from adding a second entry
        // for the same file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Only the chosen type's flag is true, and the copy is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);
        // A null insert result becomes an IOException, so the caller sends the error broadcast.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }
}
