/*
 * Checks the player screen together with AudioService, which Host runs. It covers tapping rows,
 * the transport buttons, shuffle and repeat, seeking, sharing, reopening the screen, what follows
 * a finished track, and time formatting. The launched screen lists "Low tone", "Middle tone" and
 * "High tone" in rows 0 to 2. Each lasts Host.TRACK_MILLIS, so the looper clock can be moved past
 * a track's end.
 */
package com.dorsaro.asmaul.husna.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class PlaybackTest {

    /**
     * Settling after the click lets the service's answer reach the screen before anything is
     * checked.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * Moves the looper clock, which drives the playback position and the screen's timers, then
     * settles.
     */
    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private static String shared(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share item's intent is captured rather than started.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int iconOf(Activity activity, int id) {
        // Compares icons by the resource the drawable was created from.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a fresh menu through both callbacks, so the checked states show the state at prepare
     * time.
     */
    private static Menu optionsMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void tappedRowPlaysItsTrack() throws Exception {
        Activity activity = Start.launch();
        Screen.row(activity, 1).performClick();
        Host.settle();
        assertTrue(Host.running(AudioService.class).isPlaying());
        assertEquals("Middle tone", Screen.text(activity, R.id.track_title));
        assertTrue(Screen.shown(activity, R.id.pause));
        assertFalse(Screen.shown(activity, R.id.play));
        // 60000 ms formats as "1:00", and the seek bar counts in milliseconds.
        assertEquals("1:00", Screen.text(activity, R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // Only the tapped row carries the current mark.
        assertTrue(Screen.row(activity, 1).isActivated());
        assertFalse(Screen.row(activity, 0).isActivated());

        idleFor(5500);
        // 5500 ms shows as "0:05", because formatting drops part seconds.
        assertEquals("0:05", Screen.text(activity, R.id.time_current));
    }

    @Test
    public void controlsPlayPausePreviousNextAndStop() throws Exception {
        Activity activity = Start.launch();
        Screen.row(activity, 1).performClick();
        Host.settle();
        AudioService service = Host.running(AudioService.class);

        idleFor(2500);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(Screen.shown(activity, R.id.play));
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", Screen.text(activity, R.id.track_title));
        // Paused after 2500 ms, play resumes from that point: 2500 / 1000 = 2.
        assertEquals(2, service.getPosition() / 1000);

        // Another row tapped while paused starts that track from its beginning.
        click(activity, R.id.pause);
        Screen.row(activity, 0).performClick();
        Host.settle();
        assertEquals("Low tone", service.getCurrentItem().title);
        assertEquals(0, service.getPosition() / 1000);
        // Next moves from row 0 to row 1.
        click(activity, R.id.next);
        assertEquals("Middle tone", Screen.text(activity, R.id.track_title));

        click(activity, R.id.next);
        assertEquals("High tone", Screen.text(activity, R.id.track_title));
        // Two steps back from "High tone" return to "Low tone", and playback goes on.
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Low tone", Screen.text(activity, R.id.track_title));
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.settle();
        assertTrue(service.isStopped());
        // Stopping clears the title and the seek bar and shows the play button again.
        assertEquals("", Screen.text(activity, R.id.track_title));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(Screen.shown(activity, R.id.play));
    }

    @Test
    public void previousAndNextMoveTheSelectionWhileAnotherPlaylistPlays() throws Exception {
        Activity activity = Start.launch();
        Playlist.Builder other = new Playlist.Builder(activity);
        other.id = "another screen's playlist";
        // The service holds a playlist with another id, so prev and next only move this screen's
        // selection. The first next selects row 0 and the second selects row 1, while the service
        // stays stopped with its own playlist.
        Host.running(AudioService.class).setPlaylist(other.build());
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertTrue(Screen.row(activity, 1).isActivated());
        click(activity, R.id.prev);
        assertTrue(Screen.row(activity, 0).isActivated());
        assertTrue(Host.running(AudioService.class).isStopped());
        assertEquals("another screen's playlist", Host.running(AudioService.class).getPlaylist().id);
    }

    @Test
    public void pausedTimeBlinksUntilPlayResumes() throws Exception {
        Activity activity = Start.launch();
        Screen.row(activity, 0).performClick();
        Host.settle();
        click(activity, R.id.pause);

        boolean hidden = false;
        // The view is sampled four times, 500 ms apart, and only has to be hidden once, so the
        // check does not depend on the blink's phase.
        for (int i = 0; i < 4; i++) {
            idleFor(500);
            hidden |= !Screen.shown(activity, R.id.time_current);
        }
        assertTrue(hidden);

        click(activity, R.id.play);
        // After resuming, the time must be visible again 1.5 s later.
        idleFor(1500);
        assertTrue(Screen.shown(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() throws Exception {
        Activity activity = Start.launch();

        // Each press moves repeat on in turn: one track, all tracks, then off again.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(activity, R.id.indicator_repeat));
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(activity, R.id.indicator_repeat));
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // The menu item and the toolbar indicator set the same modes, and the service follows
        // them.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.running(AudioService.class).getRepeatMode());

        // A second launch must restore both modes, in the menu and in the repeat icon.
        Activity restarted = Start.launch();
        menu = optionsMenu(restarted);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(restarted, R.id.indicator_repeat));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Activity activity = Start.launch();
        Screen.row(activity, 0).performClick();
        Host.settle();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and the
        // position must land within 100 ms of 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.settle();

        assertEquals(30000, Host.running(AudioService.class).getPosition(), 100);
        assertEquals("0:30", Screen.text(activity, R.id.time_current));
    }

    @Test
    public void shareTellsWhatPlaysElseTheSelectionElseTheApp() throws Exception {
        Activity activity = Start.launch();
        // With nothing selected the text names the app. After one next it names the selected first
        // track, and after a row is played it names that row's title.
        assertEquals("Listening to Audio Player", shared(activity));
        click(activity, R.id.next);
        assertEquals("Listening to Low tone", shared(activity));
        Screen.row(activity, 2).performClick();
        Host.settle();
        assertEquals("Listening to High tone", shared(activity));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedScreenFollowsTheTrackThatPlays() throws Exception {
        Activity activity = Start.launch();
        Screen.row(activity, 2).performClick();
        Host.settle();
        // The screen is destroyed while the service keeps playing. The new screen must pick up the
        // playing track's title, pause button and row mark.
        Start.launched.pause().stop().destroy();

        Activity reopened = Start.launch();
        assertTrue(Host.running(AudioService.class).isPlaying());
        assertEquals("High tone", Screen.text(reopened, R.id.track_title));
        assertTrue(Screen.shown(reopened, R.id.pause));
        assertTrue(Screen.row(reopened, 2).isActivated());
    }

    @Test
    public void completedTrackIsFollowedAsTheRepeatModeSays() throws Exception {
        Activity activity = Start.launch();
        AudioService service = Host.running(AudioService.class);
        Screen.row(activity, 2).performClick();
        Host.settle();
        // 61 s passes the end of the last track, and in the starting repeat mode playback then
        // stops.
        idleFor(Host.TRACK_MILLIS + 1000);
        assertTrue(service.isStopped());

        // When repeating all, the last track is followed by the first, "Low tone".
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        Screen.row(activity, 2).performClick();
        Host.settle();
        idleFor(Host.TRACK_MILLIS + 1000);
        assertTrue(service.isPlaying());
        assertEquals("Low tone", service.getNowPlayingText());

        // When repeating one track, another full length plays "Low tone" again.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        idleFor(Host.TRACK_MILLIS + 1000);
        assertEquals("Low tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledPlaybackFollowsTheOrderTheScreenMade() throws Exception {
        Activity activity = Start.launch();
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.play);
        AudioService service = Host.running(AudioService.class);
        List<Integer> played = new ArrayList<>();
        played.add(service.getPlaylist().getCurrentIndex());
        click(activity, R.id.next);
        played.add(service.getPlaylist().getCurrentIndex());
        click(activity, R.id.next);
        played.add(service.getPlaylist().getCurrentIndex());

        // shuffleOrder must equal the indices visited, three for three tracks, so playback follows
        // the order the screen made.
        assertEquals(service.getPlaylist().shuffleOrder, played);
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        // Zero still shows minutes and two-digit seconds.
        assertEquals("0:00", TimeFormatter.formatTime(0));
        assertEquals("1:15", TimeFormatter.formatTime(75000));
        // 3605000 ms is 1 h, 0 min and 5 s.
        assertEquals("1:00:05", TimeFormatter.formatTime(3605000));
    }
}
