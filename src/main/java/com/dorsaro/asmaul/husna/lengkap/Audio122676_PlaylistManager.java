/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action, and reports each outcome with a broadcast. The playlist these
 * requests work on lives in one static field shared across the process: LOAD replaces it with a
 * playlist read from a private file, EXPAND rebuilds it with tracks from string-array resources,
 * and SAVE writes it out. Every state change goes through updateStatus, which keeps the status in
 * a field and in SharedPreferences so other components can query it through the static is*
 * helpers. A CANCEL intent is intercepted on the main thread in onStartCommand, which flags the
 * file handle and the builder that the worker checks.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio122676_PlaylistManager extends IntentService {

    /**
     * Reference to the current Playlist instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Builder of the latest EXPAND run. It is volatile because onStartCommand and onDestroy read
     * it on the main thread while onHandleIntent runs on the worker. It is not cleared after a
     * successful build, so a later LOAD also checks it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once true it makes every later
     * LOAD and EXPAND handled by this instance report a cancel.
     */
    private volatile boolean cancelled;

    /**
     * File handle of the latest read or write; the main thread marks a pending file operation as
     * cancelled by setting its state.
     */
    private volatile Playlist.PlaylistFile fileHandle;

    /**
     * Last status passed to updateStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * copy its name into the STATUS extra, so it must be updated before they run.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;


    public Audio122676_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio122676_PlaylistManager");
    }

    /** Returns the current Playlist instance. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads filename into a new PlaylistFile and returns a Playlist only if the read finished
     * uncancelled, without error, and with data fresh enough. Every other outcome returns null and
     * leaves the reason in status. A max age of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long previousDataMaxAgeMillis) {
        this.fileHandle = new Playlist.PlaylistFile();
        Playlist result = null;
        if (this.fileHandle != null) {
            try {
                // Taken before the read, so age is measured from when loading began.
                long startMillis = System.currentTimeMillis();
                this.fileHandle.read(this,filename);
                // Check if cancelled or if there are errors
                if (fileHandle.isCancelled() || (this.fileHandle.state
                        == Playlist.PlaylistFile.FileState.ERROR)) {
                    result = null;
                    updateStatus(fileHandle.isCancelled() ? PlaylistManagerStatus.CANCELLED_LOADING
                            : PlaylistManagerStatus.ERROR_LOADING);
                }
                else {
                    // Example with the default limit of 86400000 ms: a timestamp 2 hours before
                    // start gives 7200000 and loads as FRESH. One 30 hours before gives 108000000
                    // and is STALE. A timestamp in the future gives a negative age, which is also
                    // STALE.
                    long dataAge = startMillis - fileHandle.timestamp;
                    if (previousDataMaxAgeMillis > 0
                            && (dataAge < 0 || dataAge > previousDataMaxAgeMillis)) {
                        updateStatus(PlaylistManagerStatus.STALE);
                    }
                    else {
                        result = new Playlist(this.fileHandle, this);
                        updateStatus(PlaylistManagerStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /** Returns the last stored status of the manager. */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key is missing. In this class the value is written only
        // by updateStatus using name(), so valueOf maps it back to the same constant.
        String statusName = PlaylistManagerStatus.UNKNOWN.name();
        SharedPreferences prefs
                = context.getSharedPreferences("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager"
                ,Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                statusName = prefs.getString("STATUS"
                        ,statusName);
            }
        }
        return PlaylistManagerStatus.valueOf(statusName);
    }

    /** Replaces the current Playlist instance. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename in the app's private storage, replacing earlier content, and
     * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException from
     * opening, writing, flushing or closing falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            updateStatus(PlaylistManagerStatus.SAVING);

            this.fileHandle = new Playlist.PlaylistFile(playlist);

            try {
                if (this.fileHandle != null) {

                    // WRITING lets onDestroy and onStartCommand recognise a write in progress and
                    // mark it CANCELLED.
                    this.fileHandle.state
                            = Playlist.PlaylistFile.FileState.WRITING;

                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(
                                this.openFileOutput(filename,Context.MODE_PRIVATE)));
                        this.fileHandle.write(dos);
                        this.fileHandle.state
                                = Playlist.PlaylistFile.FileState.DONE;
                    } catch (IOException e) {
                        this.fileHandle.state
                                = Playlist.PlaylistFile.FileState.ERROR;
                        // Rethrown so the outer catch skips SAVED and ends in ERROR_SAVING, after
                        // the finally block has closed the stream.
                        throw e;
                    } finally {
                        // Close data output stream
                        if (dos != null) {
                            try {
                                // Flushing pushes the buffered bytes to the file. A failure here
                                // is rethrown like a write failure, so a save counts as SAVED only
                                // once the stream has closed cleanly.
                                dos.flush();
                                dos.close();
                            } catch (IOException e) {
                                throw e;
                            }
                        }
                    }

                    updateStatus(PlaylistManagerStatus.SAVED);

                    // Send broadcast
                    Intent intent = new Intent();
                    intent.setAction("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                }
                // Success returns here and skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is up to date
     * before any broadcast that follows it.
     */
    private void updateStatus(PlaylistManagerStatus status) {
        this.status = status;

        SharedPreferences prefs
                = getSharedPreferences("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager"
                        ,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS"
                        ,status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status. FILENAME and PLAYLIST_ID are added
     * only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }


    /**
     * These helpers read the persisted status, not the field, so any component with a Context can
     * call them without a service instance. A status left from a finished or killed run reads the
     * same way.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is not flagged, so its write is left to finish; any other read or write
     * still READING or WRITING is marked CANCELLED.
     */
    @Override
    public void onDestroy() {

        // Stop any running operations
        if (this.status != PlaylistManagerStatus.SAVING && this.fileHandle != null) {
            // Mark a pending file operation as cancelled
            if (this.fileHandle.state
                    == Playlist.PlaylistFile.FileState.READING
                    || this.fileHandle.state
                    == Playlist.PlaylistFile.FileState.WRITING) {
                this.fileHandle.state
                        = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Only a builder that is READY or BUILDING is cancelled; one that has already finished is
        // left alone.
        if (this.expander != null) {
            if (this.expander.status
                    == Playlist.PlaylistBuilder.BuilderStatus.READY
                    || this.expander.status
                    == Playlist.PlaylistBuilder.BuilderStatus.BUILDING) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after an
     * EXPAND sees the expanded playlist. Each branch sets a starting status first, so the is*
     * helpers report the work as in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.LOAD".equals(action)) {

                updateStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is absent.
                long previousDataMaxAgeMillis = intent.getLongExtra(
                        "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);



                // Load the saved data if its age is below the maximum indicated, if not empty!
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = this.loadPlaylist(filename, previousDataMaxAgeMillis);

                    // Checks the flag and both handles because a CANCEL may arrive on the main
                    // thread during the read. The expander here can be one left from an earlier
                    // EXPAND.
                    if (!cancelled && (fileHandle == null || !fileHandle.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        // Send broadcast only if not cancelled and loaded is not null
                        if (loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING or CANCELLED_LOADING, as set by loadPlaylist.
                            broadcastIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without touching
                    // storage.
                    updateStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ( "com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.EXPAND".equals(action)) {

                updateStatus(PlaylistManagerStatus.EXPANDING);

                // Local copy of the reference to the current playlist
                Playlist current = currentPlaylist;
                // baseId stays null when there is no current playlist, so that ERROR broadcast
                // carries no PLAYLIST_ID.
                String baseId = null;
                if (current != null) {
                    baseId = current.id;

                    // Extract metadata from the Intent
                    final int trackFilenamesResId = intent.getIntExtra(
                            "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each resource id defaults to 0 when its extra is absent. All four arrays are
                    // passed together to addTracks.
                    final int trackTitlesResId = intent.getIntExtra(
                            "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescriptionsResId = intent.getIntExtra(
                            "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra(
                            "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename also passes this test, so SAVE_AFTER_EXPANDING can still be
                    // honoured, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                                ,false);
                    }
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        // A builder left from an earlier EXPAND must not report this cancel again.
                        expander = null;
                        updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else if (current != null) {
                        // Get the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and name, so the
                            // expanded playlist replaces it under the same id. The builder is
                            // stored in the field before building, so a CANCEL arriving meanwhile
                            // can interrupt it.
                            expander = new Playlist.PlaylistBuilder(
                                    current.id
                                    , current.name
                            );
                            if (expander != null) {
                                // Get data from the resource file
                                String[] trackFilenames = resources.getStringArray
                                        (trackFilenamesResId);
                                String[] trackTitles = resources.getStringArray
                                        (trackTitlesResId);
                                String[] trackDescriptions = resources.getStringArray
                                        (trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray
                                        (trackTypesResId);
                                // Copy the remaining properties
                                expander.description = current.description;
                                expander.language = current.language;
                                expander.category = current.category;
                                expander.source = current.source;
                                // Add the tracks and build the new playlist
                                newPlaylist = expander
                                        .addTracks(trackFilenames
                                                ,trackTitles
                                                ,trackDescriptions
                                                ,trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked first, so a cancel wins even when build() returned a playlist, which
                    // is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    else if (newPlaylist != null) {

                        updateStatus(PlaylistManagerStatus.EXPANDED);

                        // Publish the results
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(
                                    "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.PLAYLIST_ID"
                                    ,newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the broadcast, so receivers see EXPANDED first. The
                        // status then moves to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        // Reached when resources were null or the builder produced no playlist.
                        // The !cancelled test keeps an early cancel, already reported above, from
                        // being reported twice.
                        updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }

                }
                else {
                    updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
            }
            else if ("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again itself. A null current playlist or filename ends
                // in ERROR_SAVING.
                updateStatus(PlaylistManagerStatus.SAVING);

                String filename = intent.getStringExtra(
                        "com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }



    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the running
     * operation at once instead of waiting behind it in the worker's queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null
                && "com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Flag the running operation as cancelled
            this.cancelled = true;
            if (this.fileHandle != null) {
                this.fileHandle.state
                        = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                // Notify the builder to interrupt its work
                this.expander.cancel();
            }
            // stopSelf() asks the system to destroy the service, which leads to onDestroy.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
