/*
 * Holds one playlist: its descriptive fields, its AudioItem tracks, the selected index and its
 * repeat and shuffle modes. Builder wraps tracks already at hand, PlaylistBuilder assembles tracks
 * from the resource arrays and can be cancelled from another thread, and the JSON constructor
 * restores what PlaylistFile.read loaded. PlaylistFile.write stores a playlist in the same JSON
 * through toJson. advance and previous walk playOrder, which is either the plain index sequence or
 * the stored shuffle order, and change currentTrack only when they return true.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current track and the repeat and shuffle modes that decide
 * which track comes next.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RefreshMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has completed. */
    enum AdvanceTrigger { MANUAL, AUTOMATIC }

    String id;
    String name;
    String description;
    String language;
    String category;
    String source;
    String assetFolder;
    String activityClassName;
    /**
     * These defaults are what a new playlist starts with, and the JSON constructor keeps them when
     * a key is absent.
     */
    RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Taken from the file when a playlist is loaded, and set to the build time by PlaylistBuilder.
     */
    long timestamp;
    /** Index into tracks, or -1 when no track is selected. */
    int currentTrack = -1;
    /**
     * Never null: the field starts empty, and both builders replace it only with a list they
     * actually have.
     */
    ArrayList<AudioItem> tracks = new ArrayList<>();
    /** Track indexes in shuffled play order; made when shuffling starts. */
    ArrayList<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /** A playlist from the file that PlaylistFile.read has read. */
    Playlist(PlaylistFile file, Context context) {
        // Needs a PlaylistFile whose read has finished; before that, file.json is null.
        JSONObject json = file.json;
        // optString with a null fallback gives null for an absent key. This matches toJson,
        // because Android's JSONObject.put removes a key whose value is null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        language = json.optString("language", null);
        category = json.optString("category", null);
        source = json.optString("source", null);
        assetFolder = json.optString("assetFolder", null);
        activityClassName = json.optString("activityClassName", null);
        // An absent key keeps the field's default. valueOf throws IllegalArgumentException on a
        // name that is not a constant, so a mode stored under an unknown name makes the load fail.
        refreshMode = RefreshMode.valueOf(json.optString("refreshMode", refreshMode.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        timestamp = file.timestamp;
        currentTrack = json.optInt("currentTrack", -1);
        playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", playerState.name()));
        JSONArray items = json.optJSONArray("tracks");
        // A missing tracks array leaves the list empty.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.title = item.optString("title", null);
            builder.description = item.optString("description", null);
            builder.uri = item.optString("uri", null);
            builder.album = item.optString("album", null);
            builder.artist = item.optString("artist", null);
            builder.year = item.optString("year", null);
            // type has no fallback, so each saved track needs a valid AudioItem.Type name or
            // valueOf throws.
            builder.type = AudioItem.Type.valueOf(item.optString("type"));
            tracks.add(builder.build());
        }
        // Restored only when it was saved; otherwise it stays null, and playOrder makes one when
        // shuffle mode needs it.
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
    }

    /**
     * Writes every field under the key the JSON constructor reads, including the timestamp that
     * PlaylistFile.read requires.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("language", language);
        json.put("category", category);
        json.put("source", source);
        json.put("assetFolder", assetFolder);
        json.put("activityClassName", activityClassName);
        json.put("refreshMode", refreshMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("timestamp", timestamp);
        json.put("currentTrack", currentTrack);
        json.put("playerState", playerState.name());
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            JSONObject item = new JSONObject();
            item.put("title", track.title);
            item.put("description", track.description);
            item.put("uri", track.uri);
            item.put("album", track.album);
            item.put("artist", track.artist);
            item.put("year", track.year);
            item.put("type", track.type.name());
            items.put(item);
        }
        json.put("tracks", items);
        // Left out while there is no shuffle order, which the constructor then reads back as null.
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * A playlist whose tracks come from the web is rebuilt by the playlist manager and kept in a
     * file; one of bundled assets only is built in place each time.
     */
    static boolean isExpandable(Context context) {
        // A single track type other than ASSET in the resource array is enough; an empty array
        // gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio122676_track_types)) {
            if (AudioItem.Type.valueOf(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Comparisons read only the playlists' own fields, so there is nothing to prepare. */
    static void prepareComparison() {
    }

    /** The same playlist, possibly in another version: the ids are equal. */
    boolean matches(Playlist other) {
        // Only ids are compared: a null other never matches, and two playlists without ids match
        // each other.
        return other != null && NullSafeEquals.equal(id, other.id);
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, including -1 for no selection, give null instead of an exception.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    /**
     * The index is not checked here; getCurrentItem turns an invalid one into null.
     */
    void setCurrentIndex(int index) {
        currentTrack = index;
    }

    boolean isCurrentIndex(int index) {
        return currentTrack == index;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Makes a new random play order for shuffle mode. */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // The list is shuffled in place, so shuffleOrder holds each index from 0 to size-1 exactly
        // once.
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order that is missing, or that was made before tracks were added or removed, is
            // rebuilt so that its size matches the list. The stored list itself is returned, not a
            // copy.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS, otherwise nothing moves and false is
     * returned.
     */
    boolean advance(AdvanceTrigger trigger) {
        // An empty list has nothing to move to, whatever the mode.
        if (size() == 0) {
            return false;
        }
        // Repeating one track keeps currentTrack and only reports true. A MANUAL trigger still
        // moves on, as does a completion with no valid current track.
        if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when nothing is selected, so the first track in play order is chosen.
        // For example, with tracks 0 to 2 in sequence and currentTrack -1, position is 0 and track
        // 0 plays.
        int position = order.indexOf(currentTrack) + 1;
        // With three tracks, currentTrack 2 and ALL_TRACKS, position 3 wraps to 0. Under any other
        // repeat mode the index stays 2 and false is returned.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // currentTrack holds a track index, not a position in the order, so under shuffle it may
        // jump anywhere in the list.
        currentTrack = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track it goes to the last
     * under ALL_TRACKS, otherwise nothing moves and false is returned.
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // With nothing selected, position is -2 and the wrap rule decides: the last track under
        // ALL_TRACKS, otherwise false.
        int position = order.indexOf(currentTrack) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentTrack = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from tracks that are already at hand.
     */
    static final class Builder {
        enum Status { BUILDING, CANCELLED, DONE }

        String id;
        Status status = Status.BUILDING;
        ArrayList<AudioItem> items;
        long timestamp;
        RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;

        Builder(Context context) {
        }

        /**
         * The playlist takes the items list itself, not a copy, and keeps its own empty list when
         * there are no items. The name, description and other text fields stay null.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            if (items != null) {
                playlist.tracks = items;
            }
            playlist.timestamp = timestamp;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track resource arrays on the playlist manager's worker thread;
     * cancel() may come from another thread.
     */
    static final class PlaylistBuilder {
        enum BuilderStatus { READY, BUILDING, DONE, CANCELLED }

        final String id;
        final String name;
        String description;
        String language;
        String category;
        String source;
        /**
         * volatile, so a cancel() from another thread is seen by the loop in addTracks and by
         * build.
         */
        volatile BuilderStatus status = BuilderStatus.READY;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file; arrays of different lengths add none. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves READY to BUILDING; a cancelled builder stays CANCELLED.
            if (status == BuilderStatus.READY) {
                status = BuilderStatus.BUILDING;
            }
            // The four arrays are read in step by index. If their lengths differ, the call adds
            // nothing and still returns this.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                // Cancellation is checked before each track, so a cancel stops the loop after the
                // track in progress.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = AudioItem.Type.valueOf(types[i]);
                    items.add(item.build());
                }
            }
            return this;
        }

        /** The new playlist, or null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.source = source;
            // The builder's own list is handed over, not copied.
            playlist.tracks = items;
            playlist.timestamp = System.currentTimeMillis();
            status = BuilderStatus.DONE;
            return playlist;
        }

        void cancel() {
            status = BuilderStatus.CANCELLED;
        }

        boolean isCancelled() {
            return status == BuilderStatus.CANCELLED;
        }
    }

    /**
     * A playlist's file in the app's private files, as JSON. A read may be cancelled from another
     * thread by setting state to CANCELLED.
     */
    static final class PlaylistFile {
        enum FileState { READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * volatile, so CANCELLED set on another thread stops the read loop.
         */
        volatile FileState state;
        long timestamp;
        /**
         * Null for a file made with the no-argument constructor, which can only read; write needs
         * a playlist.
         */
        private final Playlist playlist;
        /**
         * Filled by a successful read, then used by the Playlist constructor.
         */
        private JSONObject json;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file makes openFileInput throw FileNotFoundException, which is an
            // IOException.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each 8 KB read, so a cancel stops reading
                // after the current chunk.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled read returns without parsing and leaves the state CANCELLED, so callers
            // must check isCancelled before they build a Playlist.
            if (isCancelled()) {
                return;
            }
            try {
                // The bytes are decoded as UTF-8, the same encoding write uses.
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when timestamp is missing or is not a number, so such a file
                // counts as an error.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException(e);
            }
            state = FileState.DONE;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // The caller owns out: this method writes to it but neither flushes nor closes it.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
