/*
 * Owns one MediaPlayer at a time and drives it over the playlist a bound client sets.
 * onStartCommand maps the play, pause, stop, previous and next actions onto play(), pause and
 * stop(). play() releases the old player and prepares a new one asynchronously, and onPrepared
 * starts it. Completion asks the playlist for the next track, and errors stop playback and
 * broadcast a message. Each state change is mirrored into the playlist and broadcast, and the
 * service binds to the cache service so downloaded web tracks play from their local copy.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that its client hands it. Clients bind to it for the state and send the
 * actions of its getters with startService; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Milliseconds into the track at which the next prepared track starts. */
    int startOffset;
    /** When set, a playlist handed over while nothing plays starts at its current track. */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The playlist index of the track last prepared, the one that a Pause holds. */
    private int currentIndex = -1;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /** The cache, for playing a downloaded copy of a web track. */
    private AudioCacheStore cacheStore;

    /**
     * Until this connects, cacheStore is null and play() streams web tracks instead of using
     * cached copies.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheStore = (AudioCacheStore) ((ServiceBinder) service).serviceReference.get();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheStore = null;
        }
    };

    String getPlayAction() {
        return "com.dorsaro.asmaul.husna.lengkap.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.dorsaro.asmaul.husna.lengkap.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.dorsaro.asmaul.husna.lengkap.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.dorsaro.asmaul.husna.lengkap.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.dorsaro.asmaul.husna.lengkap.audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound for the whole life of the service; the matching unbind is in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so it does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.dorsaro.asmaul.husna.lengkap.extra.TRACK_INDEX", -1);
            // Play on the paused track resumes it; any other track starts from its beginning.
            if (state == PlaybackState.Paused && playlist != null && index == currentIndex) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                // Pause applies only while Playing. During Preparing the request is dropped and
                // the track still starts once prepared.
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The playlist moves its own current index; play() then prepares whatever index it
            // reports.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Prepares the track at the index, or the first one in play order when the index is not
     * valid; playback starts once it is prepared.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index such as -1 first clears the current index, so the MANUAL advance below
        // starts from the beginning of the play order. If that finds nothing, play() returns
        // without touching the current player.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : -1);
        if (!playlist.isValidIndex(index) && !playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
            return;
        }
        releasePlayer();
        // Recorded before preparing, so a later PLAY with this index while Paused resumes instead
        // of restarting.
        currentIndex = playlist.getCurrentIndex();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // A null or empty folder means the URI is already the asset path. Otherwise folder
                // "audio" and URI "x.mp3" give "audio/x.mp3".
                if (playlist.assetFolder != null && !"".equals(playlist.assetFolder)) {
                    path = playlist.assetFolder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer leaves closing the descriptor to the caller, and it may be closed
                // once setDataSource returns.
                fd.close();
            } else if (cacheStore != null && cacheStore.hasFile(currentItem.uri)
                    && new File(cacheStore.getFilePath(currentItem.uri)).exists()) {
                player.setDataSource(cacheStore.getFilePath(currentItem.uri));
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once and onPrepared or onError follows later, so the state
            // stays Preparing until then.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
            sendBroadcast(new Intent("com.dorsaro.asmaul.husna.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.dorsaro.asmaul.husna.lengkap.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            sendBroadcast(new Intent("com.dorsaro.asmaul.husna.lengkap.broadcast.TRACK_CHANGED"));
        } catch (IOException | RuntimeException e) {
            // A failure while setting the source is treated as a player error: playback stops and
            // ERROR is broadcast with the track's name.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startOffset is not reset here, so it applies to every track prepared while it stays set.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist's rules pick the next track; at the end of the list playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC, unlike the MANUAL advance of the next action, tells the playlist the track
        // ended on its own.
        if (playlist != null && playlist.advance(Playlist.AdvanceTrigger.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Built before stop() clears currentItem; otherwise the message would name no track.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        stop();
        sendBroadcast(new Intent("com.dorsaro.asmaul.husna.lengkap.broadcast.ERROR")
                .putExtra("com.dorsaro.asmaul.husna.lengkap.extra.ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        // currentIndex is kept, so hasTrack() turns false while the Paused check in onStartCommand
        // still has the last prepared index.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so whoever holds the playlist reads the same state.
            playlist.playerState = newState;
        }
        sendBroadcast(new Intent("com.dorsaro.asmaul.husna.lengkap.broadcast.STATE_CHANGED")
                .putExtra("com.dorsaro.asmaul.husna.lengkap.extra.STATE", newState.name()));
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Every broadcast of this service gets the default category, so receivers filtering for it
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        super.sendBroadcast(intent);
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a Stopped service starts the new list. A playing or paused track keeps going.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its URI when it has none; empty when no track is loaded. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while the track plays from the network rather than from an asset or cached file. */
    boolean isStreaming() {
        return streaming;
    }

    private boolean isPrepared() {
        // Only these states have a prepared player, so getDuration and getPosition never query it
        // during Preparing.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Milliseconds, or -1 while no track is prepared. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 while no track is prepared. */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int millis) {
        if (isPrepared()) {
            // The broadcast carries the requested position, not the one the player settles on.
            player.seekTo(millis);
            sendBroadcast(new Intent("com.dorsaro.asmaul.husna.lengkap.broadcast.POSITION_CHANGED")
                    .putExtra("com.dorsaro.asmaul.husna.lengkap.extra.SEEK_POSITION", millis));
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
