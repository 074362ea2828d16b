/*
 * Tests the track list and the playlist manager service behind it. That covers the bundled tracks
 * listed on launch, a web playlist built, saved and reloaded, and the manager's SAVE, LOAD, CANCEL
 * and EXPAND actions with their result broadcasts and stored status. It also covers Playlist's own
 * next, previous and shuffle rules. The manager is driven by intents built with manager and
 * answered through ask, which clears recorded broadcasts, starts the intents in order and returns
 * the first result broadcast that is not SAVED. The last test checks that pausing stores the list
 * position in the activity's preferences and that a new launch scrolls back to it.
 */
package com.dorsaro.asmaul.husna.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class TrackListTest {

    /**
     * Actions and broadcasts are this prefix plus ".action." or ".broadcast." and a name; extras
     * are EXTRA plus a name.
     */
    private static final String MANAGER = "com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager";
    private static final String EXTRA = "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.";

    /** Tracks from the web: the manager builds and keeps the playlist. */
    @Implements(Playlist.class)
    public static class WebPlaylist {
        @Implementation
        protected static boolean isExpandable(Context context) {
            return true;
        }
    }

    /**
     * Zero before the activity sets an adapter, so waiting conditions can call this early.
     */
    private static int rows(Activity activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private static Intent manager(String action, String filename) {
        Application app = RuntimeEnvironment.getApplication();
        // Explicit intent to the manager service class; the filename extra may be null, as it is
        // for CANCEL.
        Intent intent = new Intent(MANAGER + ".action." + action, null, app, Audio122676_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the manager and waits for its answer: the first broadcast of a result action. */
    private static Intent ask(Intent... intents) {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first, so a broadcast from an earlier call or launch is not taken as this
        // answer.
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        List<Intent> answers = new ArrayList<>();
        Host.runUntil(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                // SAVED broadcasts are skipped because SAVE is usually sent first, and its
                // acknowledgement would otherwise be taken as the answer to the LOAD that follows.
                if (sent.getAction().startsWith(MANAGER + ".broadcast.") && !sent.getAction().endsWith("SAVED")) {
                    answers.add(sent);
                    return true;
                }
            }
            return false;
        });
        // The list carries the broadcast the condition found out of the lambda, which cannot
        // assign a local variable.
        return answers.get(0);
    }

    /**
     * A two-track playlist, a web file and then a stream, set to repeat all and shuffle, shuffled
     * and with index 1 current. timestamp decides how old the saved file looks to LOAD.
     */
    private static Playlist playlist(long timestamp) {
        AudioItem.Builder web = new AudioItem.Builder();
        web.uri = "http://example.org/a.mp3";
        web.title = "A";
        web.artist = "Artist";
        web.album = "Album";
        web.year = "2001";
        web.type = AudioItem.Type.FILE;
        AudioItem.Builder stream = new AudioItem.Builder();
        stream.uri = "http://example.org:8000/";
        stream.type = AudioItem.Type.STREAM;
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "Audio122676/playlist_580498_574534_122676";
        builder.items = new ArrayList<>(Arrays.asList(web.build(), stream.build()));
        builder.timestamp = timestamp;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.build();
        // Shuffled before any save, so shuffleOrder has content to carry through the file.
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void bundledTracksAreListedOneRowEach() throws Exception {
        Activity activity = Start.launch();
        // The bundled list has three rows, the toolbar has no refresh item, and the manager's
        // stored status is UNKNOWN.
        assertEquals(3, rows(activity));
        assertEquals("High tone", ((android.widget.TextView) Screen.row(activity, 2)).getText().toString());
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals(PlaylistManagerStatus.UNKNOWN, Audio122676_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(shadows = {Host.class, WebPlaylist.class}, instrumentedPackages = "com.dorsaro.asmaul.husna.lengkap")
    public void webPlaylistIsBuiltByTheManagerKeptAndRefreshed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Start.launch();
        // Both must hold, so the built list has been written before the file check that follows.
        Host.runUntil(() -> rows(activity) == 3
                && Audio122676_PlaylistManager.readStatus(app) == PlaylistManagerStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "Audio122676_playlist.json").exists());

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refreshing puts an action view on the refresh item while it runs and removes it when
        // done; the list still has three rows afterwards.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        Host.runUntil(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(3, rows(activity));

        // Tearing the activity down and launching again must load the kept playlist, seen as a
        // PLAYLIST_LOADED broadcast.
        Start.launched.pause().stop().destroy();
        shadowOf(app).clearBroadcastIntents();
        Activity again = Start.launch();
        Host.runUntil(() -> rows(again) == 3);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getAction().equals(MANAGER + ".broadcast.PLAYLIST_LOADED")));
    }

    @Test
    public void managerKeepsWhatItSavesAndLoadsItBackFresh() {
        // A current timestamp keeps LOAD from turning the file down as stale.
        Playlist saved = playlist(System.currentTimeMillis());
        Audio122676_PlaylistManager.setCurrentPlaylist(saved);
        Intent answer = ask(manager("SAVE", "kept.json"), manager("LOAD", "kept.json"));

        assertEquals(MANAGER + ".broadcast.PLAYLIST_LOADED", answer.getAction());
        assertEquals(PlaylistManagerStatus.FRESH, Audio122676_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio122676_PlaylistManager.getCurrentPlaylist();
        // LOAD yields a new object rather than the saved one, so the equality checks below show
        // each field survived the file.
        assertTrue(loaded != saved);
        assertEquals(saved.tracks, loaded.tracks);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.timestamp, loaded.timestamp);
        // currentTrack 1 is the index set in playlist().
        assertEquals(1, loaded.currentTrack);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(saved.id, loaded.id);
    }

    @Test
    public void managerTurnsDownOldAndMissingFiles() {
        // Two days old, which LOAD turns down with status STALE.
        Audio122676_PlaylistManager.setCurrentPlaylist(playlist(System.currentTimeMillis() - 2 * 86400000L));
        Intent answer = ask(manager("SAVE", "old.json"), manager("LOAD", "old.json"));
        assertEquals(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));

        // A MAX_AGE_MILLISECS of 0 lets the same old file load, so zero lifts the age limit here.
        answer = ask(manager("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(MANAGER + ".broadcast.PLAYLIST_LOADED", answer.getAction());

        // A file that was never saved gives NOT_FOUND.
        answer = ask(manager("LOAD", "missing.json"));
        assertEquals(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheManagersWork() {
        Audio122676_PlaylistManager.setCurrentPlaylist(playlist(System.currentTimeMillis()));
        // CANCEL sent before LOAD makes the LOAD end in an ERROR broadcast with CANCELLED_LOADING.
        Intent answer = ask(manager("CANCEL", null), manager("LOAD", "any.json"));
        assertEquals(MANAGER + ".broadcast.ERROR", answer.getAction());
        assertEquals("CANCELLED_LOADING", answer.getStringExtra(EXTRA + "STATUS"));

        // No new CANCEL is sent, yet EXPAND with the four resource arrays is cancelled too, so the
        // earlier cancel still holds.
        answer = ask(manager("EXPAND", "any.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio122676_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio122676_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio122676_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio122676_track_types));
        assertEquals("CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
        // Settled before the stored status is read, which must match the broadcast status.
        Host.settle();
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio122676_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllRepeat() {
        // Sequential with no repeat, at index 1 of two. Advancing past the end fails for both
        // triggers and the index stays 1; previous moves to 0 once and then fails at the start.
        Playlist list = playlist(0);
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.advance(Playlist.AdvanceTrigger.AUTOMATIC));
        assertFalse(list.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.previous());
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK: an automatic advance from 0 succeeds and stays on 0, a manual one moves to 1,
        // and a manual one at the end fails.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        assertFalse(list.advance(Playlist.AdvanceTrigger.MANUAL));

        // ALL_TRACKS wraps both ways, from 1 forward to 0 and from 0 back to 1.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffledListFollowsItsOrderAndNoneIsNotAValidIndex() {
        Playlist list = playlist(0);
        // -1 means no current track; neither -1 nor the size, 2, is a valid index.
        list.setCurrentIndex(-1);
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(2));
        // From no current track, manual advances follow shuffleOrder starting at its first entry.
        assertTrue(list.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(list.shuffleOrder.get(0).intValue(), list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(list.shuffleOrder.get(1).intValue(), list.getCurrentIndex());
        // matches holds for another playlist built the same way, even though it has a different
        // timestamp and its own shuffle.
        assertTrue(list.matches(playlist(1)));
    }

    /** A screen on which the list shows one whole row. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void pauseKeepsTheListPlaceAndTheListReturnsToIt() throws Exception {
        // Starts playback, scrolls so row 2 is the first fully visible row, then pauses.
        Activity activity = Start.launch();
        activity.findViewById(R.id.play).performClick();
        RecyclerView list = activity.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(2);
        Host.runUntil(() -> layout.findFirstCompletelyVisibleItemPosition() == 2);
        Start.launched.pause();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Pausing stores the first fully visible row as listIndex, the current track as
        // currentTrack, and the player state string.
        assertEquals(2, prefs.getInt("listIndex", -1));
        assertEquals(0, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));

        // After destroy, a new launch must scroll back so row 2 is again the first fully visible
        // row.
        Start.launched.stop().destroy();
        Activity again = Start.launch();
        LinearLayoutManager againLayout = (LinearLayoutManager) ((RecyclerView) again.findViewById(R.id.recycler)).getLayoutManager();
        Host.runUntil(() -> againLayout.findFirstCompletelyVisibleItemPosition() == 2);
    }
}
