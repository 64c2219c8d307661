/*
 * Holds an ordered list of AudioItem tracks with the playlist's identity, display fields, shuffle
 * and repeat modes and playback state, and moves a current index through the tracks. previous and
 * advance both go through step, which walks playOrder: the natural order, or in SHUFFLE mode a
 * cached random permutation rebuilt when its size no longer matches. PlaylistBuilder assembles a
 * playlist from four parallel string arrays and fetches and parses an RSS feed for each FEED
 * entry. PlaylistLoader writes a playlist to a private JSON file and reads it back. Playlists
 * match by id, and equalsPlaylist also compares them track by track with AudioItem.isSameAs.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its identity, metadata, play modes and current track. Built from a
 * screen's four resource arrays by PlaylistBuilder, and saved and loaded by PlaylistLoader.
 */
public class Playlist {
    public enum PlaylistSource { AUTOMATIC }

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistAdvanceReason { MANUAL }

    public String id;
    public String name;
    public String folder;
    public String author;
    public String category;
    public String description;
    public String ownerClassName;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; getCurrentItem then returns null and step starts from the first
     * or last entry in play order.
     */
    private int currentIndex = -1;
    /**
     * Permutation of the indices 0 to size-1 used in SHUFFLE mode; null until shuffle() runs,
     * either directly or from playOrder.
     */
    private List<Integer> shuffleOrder;

    /**
     * The list is kept, not copied; the builder passes a fresh copy and the loader a list it
     * builds just for this playlist.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Comparisons keep no state, so there is nothing to clear. */
    public static void reset() {
    }

    /** True when any entry of the arrays is a feed: the list then comes from the PlaylistManager. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(trackFilesArrayRes);
        for (int i = 0; i < types.length; i++) {
            // A missing file entry is passed as null, so a types array longer than the files array
            // is still parsed to its end.
            if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : null) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean matches(Playlist other) {
        // Playlists with a null id never match, not even the same object; equalsPlaylist covers
        // that case with its identity check first.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean equalsPlaylist(Playlist other) {
        return other == this || (matches(other) && hasSameTracks(other));
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        // Differing sizes fail before the pairwise walk.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // A null item skips the loop and yields -1.
        for (int i = 0; item != null && i < size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < size(); i++) {
            // Calling equals on the argument keeps a track whose uri is null from throwing; a null
            // argument ends the loop at once and yields -1.
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Makes a new random play order, used by advance and previous in SHUFFLE mode. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Each call replaces the earlier order, which changes the tracks that previous and advance
        // visit next in SHUFFLE mode.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
            // A missing or wrongly sized order is rebuilt, so the one returned holds each index
            // from 0 to size-1 exactly once; with 5 tracks that is a mix of 0 to 4.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In sequential mode a new order 0, 1, …, size-1 is made on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Moves the current index back one step in play order; at the start it wraps under ALL_TRACKS. */
    public void previous() {
        step(-1);
    }

    /** Moves the current index on one step in play order; at the end it wraps under ALL_TRACKS. */
    public void advance(PlaylistAdvanceReason reason) {
        step(1);
    }

    private void step(int direction) {
        List<Integer> order = playOrder();
        // An empty playlist leaves the current index unchanged.
        if (order.isEmpty()) {
            return;
        }
        // Finds where the current track sits in play order; -1 when there is no current track or
        // the index lies outside the list.
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            // With no current track, advancing starts at the first entry of play order and going
            // back starts at the last.
            position = direction > 0 ? 0 : order.size() - 1;
        } else {
            position += direction;
            if (position < 0 || position >= order.size()) {
                // Without ALL_TRACKS, stepping past either end leaves the current track where it
                // is; this includes ONE_TRACK mode.
                if (repeatMode != PlaylistRepeatMode.ALL_TRACKS) {
                    return;
                }
                // Wraps around: with 4 tracks, position -1 becomes (-1+4)%4 = 3 and position 4
                // becomes 8%4 = 0.
                position = (position + order.size()) % order.size();
            }
        }
        // The stored value is the track's list index, not its play-order position: in shuffle
        // order [2,0,1], position 1 sets currentIndex to 0.
        currentIndex = order.get(position);
    }

    /** Builds a Playlist: from the activities' resource arrays, or on a manager's worker thread. */
    public static class PlaylistBuilder {
        /**
         * PENDING until tracks are added or build starts, RUNNING while either is working, DONE
         * once build returns.
         */
        private enum BuildState { PENDING, RUNNING, DONE }

        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        public String ownerClassName;
        public String folder;
        public String author;
        public String category;
        public String description;

        /**
         * Null after the Context constructor; build then uses the name as the id.
         */
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, like cancelled, so another thread can read progress or request cancellation
         * while this one adds tracks.
         */
        private volatile BuildState state = BuildState.PENDING;
        private volatile boolean cancelled;
        /**
         * Set when any feed fails to load; build then returns null instead of a partial playlist.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this.id = null;
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withTracks(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int trackTypesArrayRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(trackTypesArrayRes));
        }

        /** Adds the entries of the four parallel arrays, expanding every feed into its tracks. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuildState.RUNNING;
            // Cancellation is checked before each entry, so cancel() stops further additions; a
            // later build still returns the tracks added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // A missing type entry is passed as null, together with the file name, for parse
                // to decide.
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null, files[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A failing feed does not stop the remaining entries, but it makes the
                        // whole build fail.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // Missing titles or descriptions become empty strings, so those arrays may be
                    // shorter than files.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            return this;
        }

        /** Adds a track for each item of an RSS feed that has an audio enclosure. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Ten-second connect and read timeouts keep an unresponsive feed server from blocking
            // the build indefinitely.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(in, null);
                String title = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                // Cancellation is checked on each parse event, so a cancelled build stops partway
                // through a feed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // Clearing the fields at each item start keeps values from one item out of
                        // the next.
                        title = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        // The inItem test keeps the channel's own title and description, outside
                        // any item, from being taken as a track's.
                        title = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        itemDescription = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        String type = parser.getAttributeValue(null, "type");
                        // An enclosure with no type is accepted and one with a non-audio type is
                        // skipped; a later audio enclosure in the same item replaces an earlier
                        // one.
                        if (type == null || type.startsWith("audio/")) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items without an accepted enclosure add no track.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title == null ? "" : title,
                                    itemDescription == null ? "" : itemDescription, AudioItem.TrackType.URL));
                        }
                    }
                }
            } finally {
                // Runs even when parsing throws, after try-with-resources has closed the stream.
                connection.disconnect();
            }
        }

        /** Returns null when a feed could not be read. */
        public Playlist build() {
            state = BuildState.RUNNING;
            Playlist playlist = null;
            if (!failed) {
                // The copy keeps later addTracks calls on this builder from changing the playlist
                // already built.
                playlist = new Playlist(new ArrayList<>(items));
                // Falling back to the name means two builders given the same name produce
                // playlists that match().
                playlist.id = id != null ? id : name;
                playlist.name = name;
                // Without an explicit folder, the part of the name before its last slash is used:
                // "rock/best" gives "rock"; a name with no slash, or with its only slash first as
                // in "/best", gives null.
                playlist.folder = folder != null ? folder
                        : name != null && name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : null;
                playlist.author = author;
                playlist.category = category;
                playlist.description = description;
                playlist.ownerClassName = ownerClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
            }
            // DONE is set on failure too; callers tell the two apart by the null result.
            state = BuildState.DONE;
            return playlist;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** Saves a playlist to an app-private JSON file with its save time, and reads it back. */
    public static class PlaylistLoader {
        public enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Public and volatile; once it is CANCELLED, setState refuses every later change.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /**
         * Save time in milliseconds: open reads it from the file, and save sets it to the current
         * time.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed file, set by open; readPlaylist returns null until it is set.
         */
        private JSONObject file;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its header; FileNotFoundException when there is no file. */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader returns here without reading and without an exception.
            if (!setState(PlaylistFileState.LOADING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancelling ends the read early, leaving only part of the text for the JSON parse
                // below.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                file = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp fails through the JSONException branch, like
                // malformed JSON.
                timestamp = file.getLong("timestamp");
            } catch (IOException e) {
                setState(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(PlaylistFileState.FAILED);
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /** Reads the playlist of the opened file; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (file == null || isCancelled()) {
                return null;
            }
            try {
                JSONObject json = file.getJSONObject("playlist");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Absent optional fields come back as null, but a missing or unknown type
                    // makes the whole read fail.
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.comment = track.optString("comment", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.description = json.optString("description", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                // An unknown mode name throws IllegalArgumentException, which is reported as an
                // IOException like JSON errors.
                result.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
                setState(PlaylistFileState.LOADED);
                // Checking again catches a cancel that arrived during parsing; setState above left
                // CANCELLED in place.
                return isCancelled() ? null : result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(PlaylistFileState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the save time as its header. */
        public void save(Context context, String filename) throws IOException {
            // Reads playlist.items directly, so it needs the playlist passed to the one-argument
            // constructor.
            if (!setState(PlaylistFileState.SAVING)) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Android's JSONObject.put with a null value stores no key, and
                    // optString(name, null) turns the absent key back into null on load.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("comment", item.comment));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("author", playlist.author)
                        .put("category", playlist.category).put("description", playlist.description)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                // This timestamp is the one open later reads back from the header.
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
                // MODE_PRIVATE replaces any earlier file of that name, in this app's private
                // storage.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
                setState(PlaylistFileState.SAVED);
            } catch (JSONException e) {
                setState(PlaylistFileState.FAILED);
                throw new IOException(e);
            }
        }

        /** Moves to a new state unless the loader was cancelled; returns false when it was. */
        private synchronized boolean setState(PlaylistFileState newState) {
            // CANCELLED is final: no later state, including FAILED, overwrites it.
            if (state == PlaylistFileState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }
    }
}
