/*
 * Shows a list of audio tracks and plays them through a bound playback service, while a cache
 * service and a playlist manager service keep the list's downloads and contents up to date. On
 * create, an expandable playlist is requested from the playlist manager; otherwise the playlist is
 * built straight from four parallel string arrays in resources. onStart binds the playback and
 * cache services and registers three broadcast receivers, and onStop undoes all of that. Playback
 * broadcasts drive the title, seek bar, play/pause buttons and blinking time, but only while the
 * service is playing this activity's playlist. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist, and track context menus
 * handle sound settings (behind a two-stage permission flow), track info, sharing and downloads.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaro.asmaul.husna.lengkap.Playlist.RepeatMode;
import com.dorsaro.asmaul.husna.lengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio122676 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {

    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when showProgressIndicator runs before the refresh menu item exists. onCreateOptionsMenu
     * checks it and starts the spinner once the item is available. It is saved and restored across
     * recreation, so a spinner requested before a rotation still appears afterwards.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set to true only for expandable
     * playlists, because refresh re-expands the playlist through the manager service.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager (load/expand/save through a JSON file)
     * rather than being built in place from resource arrays. onStop and onRestart only touch the
     * manager when this is true.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * The activity's own playlist. It can be replaced by the service's instance in
     * onServiceConnected when the two match, or by the manager's result in
     * PlaylistManagerReceiver. Most methods null-check it, because with an expandable playlist it
     * stays null until a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Set when the playback service connects and cleared only in onDestroy. While it is null,
     * playback controls do nothing and the seek bar stays disabled.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when the cache service connects. Where it is still null, the download and delete context
     * actions fall back to sending intents to the same service.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheStore serviceSession;
    /**
     * Started on every cache service connection and cancelled in onStop, so only one sync pass
     * runs at a time for this activity.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The six trackInfo* texts plus trackInfoScrollY are what dialog 2 shows. They are filled
     * before showDialog(2) and saved in onSaveInstanceState, so a recreated activity can rebuild
     * the open dialog with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * -1 means not loaded yet. onCreate reads it from AppSettings only in that case.
     */
    int accentColor = -1;
    /**
     * The track whose info is being fetched. onPrepareDialog(3) reads it to start the request. It
     * is saved as "GettingTrackInfo", so a recreated activity knows a request was interrupted, and
     * showTrackInfo clears it when the result arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry one
     * set-as-sound request across the permission dialogs and the system settings screen. -1 in
     * either field means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    TrackInfoTask trackInfoTask;
    /**
     * Written by the radio metadata error callback and read by isDifferentFromLastError. A stream
     * uri stored here is not fetched again, and its info dialog opens with empty metadata instead.
     */
    volatile String lastErrorUrl;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and onCreate uses it to decide whether to reload the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tint colours for the player controls, recomputed by applyToolbarTheme. activeColor marks
     * enabled controls, and inactiveColor marks shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound becomes true once the playback connection reports the service.
     * serviceBindRequested keeps onStart from binding a second time while a bind is still pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Null until the options menu is created, and also null when refresh was removed from the
     * menu. The progress methods check it for that reason.
     */
    private MenuItem refreshMenuItem;
    /**
     * The last text given to setTrackTitleText. It is saved across recreation and compared with
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean pendingPlaybackRefresh;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the key "material".
        return parentReachabilityChecker.isParentReachable(this, "material");
    }

    /**
     * Builds the share text for one track. The title comes first, then a parenthesised list of
     * whichever of album, artist and year are non-empty, then the uri if it is a web uri. For
     * example, title "Song", no album, artist "X", year "2001" gives "Song (X, 2001)". With no
     * title, the text is the uri alone, or "" if the uri is empty. The result is always wrapped in
     * the listening_to string, so a null item still yields that template with an empty name.
     */
    private String describeTrack(AudioItem trackItem) {
        String filenameTrackname = "";
        if (trackItem != null) {
            filenameTrackname = trackItem.title;
            if (filenameTrackname != null && filenameTrackname.length() > 0) {

                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only when at least one of the three parts is present, so
                // a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    filenameTrackname += " (";
                    if (hasAlbum) {
                        filenameTrackname += album;
                        if (hasArtist) {
                            filenameTrackname += ", " + artist;
                        }
                        if (hasYear) {
                            filenameTrackname += ", " + year;
                        }
                    } else if (hasArtist) {
                        filenameTrackname += artist;
                        if (hasYear) {
                            filenameTrackname += ", " + year;
                        }
                    } else if (hasYear) {
                        filenameTrackname += year;
                    }

                    filenameTrackname += ")";
                }

                // A web uri is appended after a space, so shared text includes a link the receiver
                // can open. Local or asset uris are left out.
                if (trackItem.hasWebUri()) {
                    if (filenameTrackname.length() > 0) {
                        filenameTrackname += " ";
                    }
                    filenameTrackname += trackItem.uri;
                }
            } else {
                // With no title, the uri is the only name left to share. Null or empty becomes ""
                // so the template never receives null.
                filenameTrackname = trackItem.uri;
                if (filenameTrackname == null || filenameTrackname.length() <= 0) {
                    filenameTrackname = "";
                } else {
                    filenameTrackname = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, filenameTrackname);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * From API 23 the app needs a runtime write-settings grant before it can change system sounds.
     * Earlier versions have no such check, so the method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * First stage of set-as-sound when write-settings is missing. It remembers the request,
     * explains with a dialog and, on OK, opens the system screen for this package with request
     * code 50. onActivityResult then re-checks the grant and continues to the storage-permission
     * stage. Negative, neutral and cancel all clear the pending request.
     */
    private void requestWriteSettingsPermission(int theRequestCode, int theIndex) {
        pendingRequestCode = theRequestCode;
        pendingTrackIndex = theIndex;
        String messageText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener rationaleDlgListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry
                        // rather than a generic list.
                        settingsIntent.setData(Uri.parse("package:com.dorsaro.asmaul.husna.lengkap"));
                        final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
                        startActivityForResult(settingsIntent, SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelDlgListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(messageText, rationaleDlgListener, cancelDlgListener);
    }

    /**
     * Second stage: make sure external-storage write permission is held, then hand the track to
     * setTrackAsSound. If the permission is missing, the request is stored and either explained
     * first or requested directly; the answer arrives in onRequestPermissionsResult. If it is
     * granted, the sound is set at once and the pending fields are cleared.
     */
    private void setAsSoundWithPermission(int theRequestCode, int theIndex) {

        pendingRequestCode = theRequestCode;
        pendingTrackIndex = theIndex;
        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {

            // True when the user has denied the permission before, so a rationale dialog comes
            // first and only its OK button triggers the system request.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {

                String messageText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener rationaleDlgListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which was set to
                                // theRequestCode on entry, so onRequestPermissionsResult can tell
                                // ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio122676.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelDlgListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(messageText, rationaleDlgListener, cancelDlgListener);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, theRequestCode);
                // Callback is onRequestPermissionsResult
            }

        } else {

            // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
            switch (theRequestCode) {
                // Request codes other than 1 to 3 fall through without setting anything, but the
                // pending fields are still cleared below.
                case 1:
                    setTrackAsSound(theIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(theIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(theIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, accepting one no older
     * than maxPlaylistAge milliseconds. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxPlaylistAge) {

        Intent playlistIntent = new Intent("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.LOAD", null, this, Audio122676_PlaylistManager .class);
        String playlistFilename = "Audio122676_playlist.json";
        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(playlistIntent);
    }

    /**
     * Called from the radio metadata callbacks with either the fetched metadata or
     * TrackMetadata.empty(). The task and pending item are cleared first, so saved state no longer
     * reports a request in progress. The dialog work is posted to handler so it runs through the
     * activity's message queue.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {

        trackInfoTask = null;

        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // Removes the progress dialog (id 3) before showing the info dialog (id 2), so
                    // the two are never stacked.
                    removeDialog(3);

                    // The empty result is recognised by identity with TrackMetadata.empty(), which
                    // is exactly what the error path passes. With a song title, the text becomes
                    // station title, a blank line, then song title.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {

                        String separator = System.getProperty("line.separator");

                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + separator + separator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // (chosen by streamStatus being non-zero), current and unique listeners,
                        // peak listeners, max listeners and bitrate.
                        trackInfoShoutcast = (trackMetadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);

                    } else {

                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no album, artist or year, so these are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog(2), which copies these fields into
                    // the views, so the fields must be set before this call.
                    showDialog(2);

                    isDifferentFromLastError(trackItem.uri);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs first, and the base class presumably calls setContentView() here,
        // since the lookups below expect audio_main's views to exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio122676_activity_title);

        // The player controls are inflated into the stub's place. If inflation yields nothing, the
        // stub is hidden rather than leaving an empty area.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // No null check here: audio_main must contain R.id.recycler, and the rest of the class
        // uses recyclerView freely.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state shows an interrupted track-info request. Together with
        // showingTrackInfo, it forces a playlist reload with a zero maximum age.
        boolean isAfterError = false;
        if (accentColor == -1) {
            accentColor = AppSettings.getAccentColor(this);
        }

        // Restores every key written in onSaveInstanceState; the key strings must match exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isAfterError = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, so the player does not flash an empty title
                // until the service reconnects.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any playback refresh left over from before is dropped when the activity is created.
        pendingPlaybackRefresh = false;

        // If the manager service is already loading, a second request is not started; only the
        // flags and the spinner are restored, and the running load's broadcast fills the list.
        boolean readStatusIsLoading = Audio122676_PlaylistManager.isLoading(this);
        if (readStatusIsLoading == false) {

            // An expandable playlist is loaded through the manager. A non-expandable one is built
            // synchronously from resource arrays below.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable == true) {

                needRefreshAction = true;
                // After a rotation with the info dialog open, or after an interrupted info
                // request, the load uses a maximum age of 0 ms. Otherwise it uses 86,400,000 ms
                // (24 hours).
                if (showingTrackInfo == true || isAfterError == true) {
                    startPlaylistLoad(0);
                } else {
                    startPlaylistLoad(86400000L);
                }

            } else {

                // Builds the fixed playlist directly. The id must match the one used in
                // expandPlaylist so Playlist.matches can pair this playlist with the service's
                // copy.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio122676/playlist_580498_574534_122676";
                playlistBuilder.status = Playlist.Builder.Status.BUILDING;

                String[] filenames = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                Resources resources = getResources();
                filenames = resources.getStringArray(R.array.Audio122676_track_files);
                titles = resources.getStringArray(R.array.Audio122676_track_titles);
                descriptions = resources.getStringArray(R.array.Audio122676_track_descriptions);
                trackTypes = resources.getStringArray(R.array.Audio122676_track_types);

                playlistBuilder.items = null;
                playlistBuilder.status = Playlist.Builder.Status.BUILDING;
                buildItems: {
                    // All four arrays must exist and be the same length, because index i in each
                    // describes one track. If not, items stays null but control still reaches the
                    // timestamp and DONE below. For example, 3 files with 2 titles gives a
                    // finished playlist with null items.
                    if (filenames == null || titles == null || descriptions == null || trackTypes == null || filenames.length != titles.length || filenames.length != descriptions.length || filenames.length != trackTypes.length) {
                    } else {
                        playlistBuilder.items = new ArrayList<AudioItem>(filenames.length);
                        int filenamesLength = filenames.length;
                        for (int i = 0; i < filenamesLength; i++) {

                            // A cancelled build leaves the timestamp and status untouched
                            if (playlistBuilder.status == Playlist.Builder.Status.CANCELLED) {
                                break buildItems;
                            }

                            String filename = filenames[i];

                            // valueOf throws IllegalArgumentException if a trackTypes entry does
                            // not name an AudioItem.Type constant exactly.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder trackItemBuilder = new AudioItem.Builder();
                            trackItemBuilder.uri = filename;
                            trackItemBuilder.title = titles[i];
                            trackItemBuilder.description = descriptions[i];
                            trackItemBuilder.type = trackType;
                            AudioItem trackItem = trackItemBuilder.build();
                            playlistBuilder.items.add(trackItem);
                        }
                    }
                    // Reached both after the loop and after the length check fails. Only a break
                    // out of buildItems skips the timestamp and DONE.
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.status = Playlist.Builder.Status.DONE;
                }

                // Shuffle and repeat come from preferences, so the user's last choice applies to a
                // freshly built playlist.
                playlistBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.activityClassName = this.getClass().getName();

                this.playlist = playlistBuilder.build();

                // Creates or updates the adapter and restores the saved scroll position.
                refreshPlaylistView();
            }

        } else {
            // Without saved state, the flags are derived fresh; with saved state, the restored
            // values are kept. Either way the refresh menu item is then kept for expandable
            // playlists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expand, the step that shows it in expandPlaylist as
            // well.
            boolean isExpanding = Audio122676_PlaylistManager.isExpanding(this);
            if (isExpanding == true) {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even before playback
        // starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's default toolbar colours. onToolbarSwatchReady may later repaint
        // the controls with a computed swatch.
        applyToolbarTheme(-1);
    }

    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The gate for most UI updates: the service must be bound, this activity must have a playlist,
     * and that playlist must match the one the service is playing.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }


    /**
     * Expands the playlist from the resource arrays in the manager service. A skeleton playlist
     * (id, modes, activity class, no tracks) is first placed in the manager's static slot, then
     * the four array resource ids and the file name are sent. The expanded result, also saved
     * because of SAVE_AFTER_EXPANDING, comes back as PLAYLIST_EXPANDED. The spinner stays until
     * that broadcast or ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent playlistIntent = new Intent("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio122676_PlaylistManager .class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio122676/playlist_580498_574534_122676";
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio122676_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio122676_track_files);
        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio122676_track_titles);
        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio122676_track_descriptions);
        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio122676_track_types);
        String playlistFilename = "Audio122676_playlist.json";
        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showProgressIndicator();
    }

    /**
     * Completes a storage-permission request started by setAsSoundWithPermission. The track index
     * comes from pendingTrackIndex, since the callback carries only the request code. A denial
     * simply does nothing, and the pending fields are cleared in every case, including codes
     * handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type preference is re-read on every start, so a change made elsewhere applies
        // when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding twice is avoided while a bind is pending or active. BIND_AUTO_CREATE starts the
        // service if it is not running.
        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent playbackIntent = new Intent("com.dorsaro.asmaul.husna.lengkap.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only if its field is null. onStop unregisters it and nulls
        // the field, so starts and stops stay paired.
        if (audioServiceReceiver == null) {

            // The five playback broadcasts handled by AudioServiceReceiver: state, now-playing
            // text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.dorsaro.asmaul.husna.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // SetRingtoneService reports success or failure with these two actions after
        // setTrackAsSound starts it.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // The five playlist manager results handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the new bind completes, using whatever audioService still refers to from an
        // earlier bind; onServiceConnected calls it again once the service arrives.
        updateSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change. onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown as a toolbar action with its own icon; otherwise it
        // is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can hold the progress view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the stored shuffle mode. The value is read from
        // preferences rather than the playlist, so the menu reflects what was last chosen even
        // with no playlist loaded.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {

            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {

                ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {

                // Any repeat mode other than ONE_TRACK and ALL_TRACKS maps to the "off" entry.
                RepeatMode repeatMode = loadRepeatMode();
                int repeatModeItemId = 0;
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // The share text is chosen in order. First, the service's now-playing text (unless it
            // is the no_track placeholder) plus any web uri. Next, if the service has no track,
            // the local playlist's current item through describeTrack. Last, the app's name.
            case R.id.share:
                String playingText = "";
                if (audioService != null && audioService.hasTrack() == true) {

                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && serviceTitle.equals(getString(R.string.no_track)) == false) {
                        playingText = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.hasWebUri()) {
                            if (playingText.length() > 0) {
                                playingText += " ";
                            }
                            playingText += trackItem.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem playerItem = playlist.getCurrentItem();
                    playingText = describeTrack(playerItem);
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppSettings.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:

                // This item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class also sees the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shuffle entries leave handled false, so the base class receives the item as well.
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:

                // The scroll position and player state are saved first, so refreshPlaylistView can
                // restore them when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();

                handled = true;
                break;
            case R.id.stop:

                // Asks the service to stop through its own stop action. Without a bound service,
                // the item is still consumed.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Track context menus use the item id as the track index and the group id as the action, as
     * set up in populateTrackMenu. An id of -1 means the item was not built that way and goes
     * straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the item and shows the progress dialog. onPrepareDialog(3) then starts
                // the metadata request for pendingTrackItem.
                case 6: { // show track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Set-as-sound checks write-settings first. With it, the flow moves to the storage
                // stage; without it, the settings screen is requested. Group ids 1 to 3 double as
                // request codes.
                case 1: // set as ringtone

                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings() == true) {
                            setAsSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2: // set as notification sound

                    if (notificationMenuEnabled) {
                        if (canWriteSettings() == true) {
                            setAsSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // set as alarm sound

                    if (alarmMenuEnabled) {
                        if (canWriteSettings() == true) {
                            setAsSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // share

                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        // Shares the chosen track, not the playing one. Missing playlist or item
                        // shows an error toast instead.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                String playingText = describeTrack(trackItem);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppSettings.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only non-stream, downloadable items are fetched. The bound service is called
                // directly; otherwise an intent starts the cache service with the same uri and
                // AUTOPLAY true.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null && trackItem.isDownloadable() && trackItem.type.isStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {

                                Intent startCacheDownloadIntent = new Intent("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService .class);
                                startCacheDownloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", trackItem.uri);
                                startCacheDownloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY", true);
                                startService(startCacheDownloadIntent);
                            }
                        }
                    }
                }
                break;
                // Same as download-and-play, except the download does not start playback (false in
                // both forms).
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null && trackItem.isDownloadable() && trackItem.type.isStream() == false) {
                            if (audioCacheService != null) {

                                audioCacheService.download(trackItem.uri, false, false);
                            } else {

                                Intent startCacheDownloadIntent = new Intent("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService .class);
                                startCacheDownloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", trackItem.uri);
                                startCacheDownloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY", false);
                                startService(startCacheDownloadIntent);
                            }
                        }
                    }
                }
                break;
                // Needs the bound cache service, which can report the item's state. A cancel
                // intent goes to FileDownloader only when that state is DOWNLOADING.
                case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = trackItem.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState cacheState = service.cache.getStatus(uri);
                                if (cacheState != CacheItem.CacheState.QUEUED && cacheState == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.dorsaro.asmaul.husna.lengkap.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", uri);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                }
                break;
                // Groups 14 and 15 both start the selected track.
                case 14: {
                    playTrackAt(id);
                }
                break;
                case 15: {
                    playTrackAt(id);
                }
                break;
                // Pauses only if the chosen row is the service's current track in this playlist.
                // Offset and autoplay are reset before the pause intent is sent.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (isCurrentTrack) {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
                // Same check as pause, but sends the service's stop action.
                case 17: { // stop
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (isCurrentTrack) {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
                // For the current track, the service seeks to 0 and the cached resume offset is
                // cleared. For any other track, only the cached offset is cleared, which needs the
                // cache service. The list redraws only if something changed.
                case 18: { // reset track offset
                    boolean playlistUpdated = false;
                    if (audioService != null && playlist != null) {

                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (isCurrentTrack) {

                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setTrackOffset(playlist.getTrackUri(id), 0);
                            }

                            playlistUpdated = true;
                        } else {
                            if (audioCacheService != null) {

                                audioCacheService.setTrackOffset(playlist.getTrackUri(id), 0);
                                playlistUpdated = true;
                            }
                        }
                        if (playlistUpdated) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the track's cached file through the bound service, or through an intent
                // when the service is not bound.
                case 19: { // remove cached file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(trackItem.uri);
                            } else {
                                Intent deleteFileIntent = new Intent("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService .class);
                                deleteFileIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", trackItem.uri);
                                startService(deleteFileIntent);
                            }
                        }
                    }
                }
                break;

                default:
                    // An unknown group returns the base result at once, skipping the handled flag
                    // below.
                    return super.onContextItemSelected(item);
            }
            // Every recognised group counts as handled, even when its checks meant nothing was
            // done.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a request is in progress; onCreate treats its
        // presence as an interrupted request.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // previously stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * With the refresh item present, the spinner replaces its icon at once. Without it, the
     * request is remembered until onCreateOptionsMenu can apply it.
     */
    private void showProgressIndicator() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner is not started later for work that has already
     * ended.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its file on each stop, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio122676_PlaylistManager.isSaving(this)) {

            savePlaylistToFile();
        }

        // Cancelling the sync task lets its loop stop early, and its onPostExecute then skips the
        // list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed bind is undone. Both flags reset, so the next onStart binds again.
        if (serviceBound == true) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes updateSeekBar look them up again. A null
        // trackTitleView also makes it rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // A spinner left running while stopped would otherwise persist, since the receiver that
        // hides it has just been unregistered.
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running metadata request is cancelled, so its callbacks do not touch dialogs of a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's last status decides what happens. EXPANDED
        // leads to a fresh expand, and SAVED leads to a file load with a 24-hour maximum age. Any
        // other status leaves the playlist as it is.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistManagerStatus expandStatus = Audio122676_PlaylistManager .readStatus(this);
            if (expandStatus == PlaylistManagerStatus.EXPANDED) {

                expandPlaylist();
            } else if (expandStatus == PlaylistManagerStatus.SAVED) {

                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's private preferences. refreshPlaylistView reads listIndex back to restore the
     * scroll.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, for example in an empty
            // list, so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {

                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on disk before an immediate
                    // reload reads it.
                    prefsEditor.commit();
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();

    }

    /**
     * The time views are looked up lazily and cached. If the layout lacks them, the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String theText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(theText);
        }
    }

    private void setTotalTimeText(String theText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(theText);
        }
    }

    private void setTrackTitleText(String theTitle) {

        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest title.
        statusText = theTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(theTitle);
        }
    }

    /**
     * Makes theIndex the current track locally, then asks the service to play it. The item is read
     * through the adapter's playlist as a check that the row exists. The service receives this
     * playlist and the index in the play intent. If the service is not bound yet, the same intent
     * is used to bind; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int theIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(theIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem trackItem = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(theIndex) : null) : null);
        if (trackItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);
            Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playbackIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.TRACK_INDEX", theIndex);
            startService(playbackIntent);

            // Clearing the view reference makes the next updateSeekBar set the title from the
            // service's new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll and player state are saved on every pause, so they survive even if the process is
        // killed afterwards.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog. Id 3 is the progress
     * dialog shown while track metadata is fetched, and id 2 is the track-info dialog. Anything
     * else goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case 3: { // progress while track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task, so its result
                // cannot open the info dialog afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            case 2: { // track info

                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = trackInfoBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a later rotation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog call. For id 2 it copies the stored texts into the dialog; for id 3
     * it starts the metadata request for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // An empty title falls back to a placeholder string rather than leaving the
                    // row blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow the same rule: heading,
                // divider line and text are shown only when the text is non-empty, and all three
                // are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text,
                        // restoring the position saved before a rotation. It is done only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null item means the progress dialog was shown without a request, for example after
            // recreation; the else branch below then removes it with an error toast.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {

                boolean isStream = trackItem.type.isStream();

                if (isStream) {
                    // A stream whose metadata previously failed at this exact uri skips the
                    // network request and shows the dialog with empty metadata right away.
                    if (isDifferentFromLastError(trackItem.uri)) {

                        pendingTrackItem = trackItem;
                        RadioMetadataListener radioListener = new RadioMetadataListener() {

                            public void onRadioStationMetadataFetched(final TrackMetadata result) {
                                showTrackInfo(trackItem, result);
                            }

                            public void onRadioStationMetadataError(int resId, String url) {

                                // Recording the failing uri makes the next info request for the
                                // same stream skip the fetch. A resId of -1 means there is no
                                // message to show.
                                lastErrorUrl = url;
                                if (resId != -1) {
                                    showToast(getString(resId));
                                }

                                showTrackInfo(trackItem, TrackMetadata.empty());
                            }
                        };
                        trackInfoTask = new RadioMetadataTask(radioListener);
                        trackInfoTask.execute(trackItem.uri);
                    } else {

                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }

                } else {

                    pendingTrackItem = trackItem;
                    // File metadata results arrive through this listener. Both the success and
                    // error callbacks post their dialog changes through handler.
                    FileMetadataListener fileListener = new FileMetadataListener() {

                        public void onPodcastFileMetadataFetched(final PodcastMetadata result) {

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {

                                        removeDialog(3);

                                        // Null album, artist or year becomes "", which
                                        // onPrepareDialog hides.
                                        trackInfoAlbum = result.album;
                                        if (trackInfoAlbum == null) {
                                            trackInfoAlbum = "";
                                        }
                                        trackInfoArtist = result.artist;
                                        if (trackInfoArtist == null) {
                                            trackInfoArtist = "";
                                        }
                                        trackInfoYear = result.year;
                                        if (trackInfoYear == null) {
                                            trackInfoYear = "";
                                        }

                                        trackInfoTitle = trackItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onPodcastFileMetadataError(int resId, final String path) {

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {

                                        removeDialog(3);

                                        // On failure, the dialog still opens with the title and
                                        // description from the playlist, and only the file-derived
                                        // fields are blank.
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";

                                        trackInfoTitle = trackItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through AssetManager, with the playlist's asset folder
                    // prefixed when it is set. For example, folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3". Other uris are passed to FileMetadataTask as they are.
                    if (trackItem.isAsset()) {

                        FileMetadataFromAssetsTask task = new FileMetadataFromAssetsTask(fileListener);
                        trackInfoTask = task;
                        String path = null;
                        try {
                            path = trackItem.uri;
                            String assetFolder = playlist.assetFolder;
                            if (assetFolder != null && ! "".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the request is dropped, the pending
                            // item cleared, and the progress dialog replaced by an error toast.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_getting_metadata));
                                    }
                                });
                            }
                        }

                    } else {

                        FileMetadataTask task = new FileMetadataTask(fileListener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
            }
        }
    }

    public void onClick(View v) {

        // A null view gives id 0, and the check below ignores the click.
        final int id = v != null ? v.getId() : 0;
        Intent playbackIntent = null;

        if (v != null) {

            if (id == R.id.play) {

                if (audioService != null) {

                    // Play hands this playlist to the service and starts at its current index, or
                    // at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playbackIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playbackIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.PLAYER_TYPE", 0);
                    startService(playbackIntent);
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    playbackIntent = new Intent(audioService.getPauseAction(), null, this,  audioService.getClass());
                    startService(playbackIntent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    playbackIntent = new Intent(audioService.getStopAction(), null, this,  audioService.getClass());
                    startService(playbackIntent);
                }

            } else if (id == R.id.prev) {

                // If the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local cursor moves and the list redraws, without
                // starting playback.
                if (isPlayingCurrentPlaylist() == true) {

                    playbackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playbackIntent);
                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist() == true) {

                    playbackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playbackIntent);
                } else if (playlist != null) {
                    // Same split as previous; the local advance is marked MANUAL.
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // The shuffle button toggles between the two modes and shows a toast naming the
                // new one.
                ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from the playback service's broadcasts. Every broadcast is
     * ignored unless the service is playing this activity's playlist, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.dorsaro.asmaul.husna.lengkap.broadcast.STATE_CHANGED".equals(action)) {

                AudioService.PlaybackState state;
                String stateString = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.dorsaro.asmaul.husna.lengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws otherwise.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new track's title, shows the pause button, stops
                    // blinking, and resets the progress to 0 and "0:00".
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing: {

                        // Playing re-reads duration and position, which also restarts the
                        // once-a-second progress updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                    }
                    break;

                    case Paused:

                        // Paused swaps to the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:

                        // Stopped resets the progress and blanks the title, unless the title is
                        // already the no_track text.
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // The list redraws after every state change, so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dorsaro.asmaul.husna.lengkap.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which updateSeekBar
                    // sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.dorsaro.asmaul.husna.lengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.dorsaro.asmaul.husna.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text is blanked if the
                // player is stopped and the current title is not the placeholder, matching what
                // the Stopped state does.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        trackTitle = "";
                    }
                }
                setTrackTitleText(trackTitle);
            } else if ("com.dorsaro.asmaul.husna.lengkap.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dorsaro.asmaul.husna.lengkap.broadcast.ERROR".equals(action)) {

                // Service errors replace the title with the error message.
                String errorMessage = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Removes any pending toggle, marks the scheduler idle and forces the time visible, so it is
     * not left hidden mid-blink. It does nothing until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkScheduler != null && currentTimeView != null) {
            BlinkScheduler scheduler = blinkScheduler;
            scheduler.handler.removeCallbacks(scheduler.task);
            scheduler.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second start from posting the toggle twice. The first toggle fires
     * after the scheduler's interval.
     */
    private void startBlinking() {
        if (blinkScheduler != null) {
            BlinkScheduler scheduler = blinkScheduler;
            if (!scheduler.running) {
                scheduler.handler.postDelayed(scheduler.task, scheduler.intervalMillis);
                scheduler.running = true;
            }
        }
    }

    /**
     * Also used when playback stops, so the seek bar is looked up if it was cleared in onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Picks the tint colours for the player controls. A customColor of -1 uses the contrast colour
     * of the theme's toolbar colour; any other value is used as given. inactiveColor is a dimmed
     * blend of the toolbar colour and activeColor when a toolbar theme exists, and equals
     * activeColor otherwise. Shuffle and repeat start inactive; updateShuffleIcon and
     * updateRepeatIcon later recolour them by mode.
     */
    private void applyToolbarTheme(int customColor) {

        if (customColor == -1) {
            int defaultToolbarTheme = ThemeUtils.resolveThemeAttribute(Audio122676.this, R.attr.toolbar_theme);
            if (defaultToolbarTheme != 0) {
                int defaultToolbarColor = ThemeUtils.getThemeColor(Audio122676.this, defaultToolbarTheme);
                defaultToolbarColor = ThemeUtils.getContrastColor(defaultToolbarColor);
                activeColor = defaultToolbarColor;
            }
        } else {
            activeColor = customColor;
        }
        // Default for when no toolbar theme attribute resolves below.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttribute(Audio122676.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(Audio122676.this, toolbarTheme);
            inactiveColor = ThemeUtils.getDimmedColor(toolbarColor, activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleToggle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatToggle = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 means no swatch colour, and the controls' background is left alone. The
     * foreground colour (possibly -1, meaning theme default) retints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Only SHUFFLE gets the active tint. SEQUENTIAL and anything else get the plain icon with the
     * inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode and optionally shows a toast. SHUFFLE reshuffles the local playlist each
     * time it is chosen.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service playlist
                boolean copiedOrder = false;
                if (this.playlist != null) {
                    Playlist thisPlaylist = this.playlist;
                    // The service takes a copy of this playlist's order when the service has no
                    // tracks or the sizes match, so both show the same order. For example, a local
                    // order of 10 entries is copied onto a 10-track service playlist, but a
                    // 12-track one reshuffles on its own.
                    if (thisPlaylist != null && thisPlaylist.shuffleOrder != null
                            && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || thisPlaylist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(thisPlaylist.shuffleOrder);
                        copiedOrder = true;
                    }
                }
                if (copiedOrder == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // This preferences file and key are read back by loadShuffleMode, so the two names must
        // stay in step.
        SharedPreferences prefs = getSharedPreferences("com.dorsaro.asmaul.husna.lengkap.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the normal repeat icon, told apart from
     * OFF only by the active tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, then the icon and preferences, so
     * playback and display agree.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.dorsaro.asmaul.husna.lengkap.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored under the key loadRepeatMode reads, in the same preferences file as the
                // shuffle mode.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        // The class names this activity may treat as its parent come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service is playing this playlist. Each button is looked up again if its reference is
     * missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is checked again instead. If the grant is now
     * present and a request is waiting, the storage-permission stage continues with the stored
     * values; otherwise the request is dropped. super runs for every request code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings() == true) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener dlgBtnListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Back or
        // outside taps go to the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, dlgBtnListener).setNegativeButton(android.R.string.cancel, dlgBtnListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Empty or null messages are ignored. One Toast instance is created lazily and reused, with
     * its text replaced for each message.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Ends the track info request that the progress dialog stands for. */
    void dismissTrackInfoLoading() {
        trackInfoTask = null;
    }

    /** A newly opened info dialog starts scrolled to the top. */
    void prepareTrackDialog() {
        trackInfoScrollY = 0;
    }

    /** Clears the requested item, so that the next Track info selection starts a new request. */
    void setTrackClickReady() {
        pendingTrackItem = null;
    }

    /**
     * False for a null url and for the url that last failed. For example, if lastErrorUrl is the
     * station's uri, a repeat request for it returns false and the fetch is skipped.
     */
    private boolean isDifferentFromLastError(String url) {

        return (url != null && url.equals(lastErrorUrl) == false);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Returns the localised name used in error toasts. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException; the callers here pass only those three.
     */
    private String soundTypeName(int theRingtoneType) {

        String ringtoneTypeName = "";
        switch (theRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: "+theRingtoneType);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and (for ringtones) the device has telephony. Each failed check
     * shows its own toast. If all pass, SetRingtoneService receives the item, the playlist's asset
     * folder and the sound type, and reports back through the broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setTrackAsSound(int theTrackIndex, final int theRingtoneType) {


        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = (playlist.isValidIndex(theTrackIndex) ? playlist.getItem(theTrackIndex) : null);
                if (trackItem != null) {
                    boolean isStream = trackItem.type.isStream();
                    if (isStream) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(theRingtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && theRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.AUDIO_ITEM", trackItem);
                        String folder = playlist.assetFolder;
                        setRingtoneIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.AUDIO_FOLDER", folder);
                        setRingtoneIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.SetRingtoneService.RINGTONE_TYPE", theRingtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(theRingtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // disables the ringtone option.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. If the local and service playlists are the same, index matching is skipped. If the
     * service plays an unrelated playlist, the method returns without changing it. Otherwise it
     * finds the service's current item in the new list, first by equals and then by uri ignoring
     * case, and makes that index current. With no service playlist, the new one is simply handed
     * over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {

                Playlist.prepareComparison();

                boolean sameObject = false;

                Playlist thisPlaylist = playlist;
                if (thisPlaylist == otherPlaylist) {
                    sameObject = true;
                } else if (thisPlaylist != null) {

                    // Equal only if all ten fields match, so a change in tracks, order, current
                    // track or timestamp sends the new playlist through the matching below.
                    sameObject = (NullSafeEquals.equal(otherPlaylist.id, thisPlaylist.id) == true && NullSafeEquals.equal(otherPlaylist.activityClassName, thisPlaylist.activityClassName) == true && NullSafeEquals.equal(otherPlaylist.refreshMode, thisPlaylist.refreshMode) == true && NullSafeEquals.equal(otherPlaylist.assetFolder, thisPlaylist.assetFolder) == true && NullSafeEquals.equal(otherPlaylist.shuffleMode, thisPlaylist.shuffleMode) == true && NullSafeEquals.equal(otherPlaylist.timestamp, thisPlaylist.timestamp) == true && NullSafeEquals.equal(otherPlaylist.repeatMode, thisPlaylist.repeatMode) == true && NullSafeEquals.equal(otherPlaylist.currentTrack, thisPlaylist.currentTrack) == true && NullSafeEquals.equal(otherPlaylist.tracks, thisPlaylist.tracks) == true && NullSafeEquals.equal(otherPlaylist.shuffleOrder, thisPlaylist.shuffleOrder) == true);
                }
                if (sameObject == false) {
                    if (!otherPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int otherCurrentTrack = otherPlaylist.getCurrentIndex();

                    // Find the service's current track in the new playlist, first by item, then by uri
                    if (otherCurrentTrack == -1 || !AudioItem.matches(otherPlaylist.getItem(otherCurrentTrack), audioService.getCurrentItem())) {

                        // The stored index is unreliable here, either -1 or pointing at a
                        // different item, so the search starts again from the service's actual
                        // current item.
                        AudioItem track = audioService.getCurrentItem();
                        otherCurrentTrack = -1;
                        if (track != null) {

                            if (newPlaylist.tracks != null) {
                                int trackItemCount = newPlaylist.tracks.size();
                                for (int i = 0; i < trackItemCount; i++) {
                                    if (track.equals(newPlaylist.tracks.get(i))) {
                                        otherCurrentTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (otherCurrentTrack == -1) {

                                // The uri fallback finds the track even if other fields changed.
                                // For example, a service item with uri "A.MP3" matches a new entry
                                // with "a.mp3".
                                String trackUri = track.uri;
                                if (newPlaylist.tracks != null && trackUri != null) {
                                    int trackItemCount = newPlaylist.tracks.size();
                                    for (int i = 0; i < trackItemCount; i++) {
                                        if (trackUri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
                                            otherCurrentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If nothing was found, the index stays -1 and the new playlist keeps its own
                    // current track.
                    if (newPlaylist.isValidIndex(otherCurrentTrack) == true) {
                        newPlaylist.setCurrentIndex(otherCurrentTrack);
                    }
                }

                // The new playlist records whether the service is playing, paused or stopped, so
                // its rows draw the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Applies playlist manager results to this activity. LOADED and EXPANDED both replace the
     * playlist, reapply the stored modes, sync with the service and redraw. Only LOADED saves to
     * file and restores seek and blink state, and only EXPANDED hides the spinner. NOT_LOADED
     * falls back to expanding, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out against the old playlist before it is replaced. A service with no
                // playlist counts as matching, so it takes the new list.
                boolean playlistMatchesAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) == true));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio122676_PlaylistManager .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The manager's copy is overridden with the modes stored in preferences, which
                    // the user's toggles keep current.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist, now carrying current modes and track, is written back
                    // through the manager.
                    savePlaylistToFile();

                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updateSeekBar();

                    if (audioService != null) {

                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistMatchesAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) == true));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio122676_PlaylistManager .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner is hidden even if the manager returned no playlist.
                hideProgressIndicator();
            } else if ("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistManagerStatus constant; only
                    // ERROR_EXPANDING has a handler, which stops the spinner.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the list adapter on first use and otherwise gives it the current playlist, then
     * scrolls to the row saved by savePlaylistState. While a playback refresh is pending, track 0
     * starts if the service is stopped, or paused on a different playlist. The flag clears only
     * once both playlist and service exist.
     */
    private void refreshPlaylistView() {

        int listIndex = 0;

        if (recyclerView != null) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // This activity acts as the adapter's context and as both of its listeners, so
                // taps and long-presses arrive in onTrackSelected and populateTrackMenu.
                adapter = new TrackListAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);

            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((TrackListAdapter)adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaybackRefresh) {
                if (playlist != null && audioService != null) {

                    boolean matchesAudioService = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && matchesAudioService == false)) {
                        playTrackAt(0);
                    }
                    pendingPlaybackRefresh = false;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {

        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. The fallback chain of playlist,
     * then service, then SEQUENTIAL is used only when the preferences object is null. A stored
     * string that is not a constant name makes valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {

        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.dorsaro.asmaul.husna.lengkap.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The same lookup for repeat mode, defaulting to OFF.
     */
    private RepeatMode loadRepeatMode() {

        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.dorsaro.asmaul.husna.lengkap.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Builds a track's context menu. Each entry's group id selects the action in
     * onContextItemSelected, and its item id is the track index. Track info is added only when the
     * item exists, and ringtone only when the device has telephony. An invalid index leaves the
     * menu empty.
     */
    @Override
    public void populateTrackMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles the cache's records for every track with the files on disk and with the service's
     * playback, off the main thread. It reads the activity's fields directly through the activity
     * reference set before execute. It returns whether anything changed, and onPostExecute redraws
     * the list in that case unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio122676 activity;

        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = android.os.Environment.getExternalStorageState();
                // Read-only storage still counts as available, since cached files only need to be
                // read.
                boolean externalStorageIsAvailable = (android.os.Environment.MEDIA_MOUNTED.equals(state) || android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                boolean connectedToWifi = ConnectivityChecker.isWifiConnected();
                if (activity.audioService != null) {

                    boolean matchesAudioService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used, so no
                    // track here is treated as the playing one.
                    AudioItem playingItem = (matchesAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            // Tracks are paired with the playing item by AudioItem.getFilename of
                            // each uri, ignoring case, not by the full uri.
                            boolean trackMatchesAudioService = (playingItem != null && trackItem.uri != null && playingItem.uri != null) && AudioItem.getFilename(trackItem.uri).equalsIgnoreCase(AudioItem.getFilename(playingItem.uri));

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {

                                    boolean cacheFileExists = false;
                                    if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        String cacheFilename = activity.audioCacheService.getFilePath(uri);
                                        File cacheFile = new File(cacheFilename);
                                        cacheFileExists = cacheFile.exists();
                                    }
                                    // A record marked downloaded whose file is missing, or whose
                                    // storage is unavailable, is reset so the row no longer offers
                                    // playback from cache.
                                    if (cacheFileExists == false || externalStorageIsAvailable == false) {

                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.status;

                                // Queued downloads start only while isWifiConnected reports true,
                                // and only for non-stream downloadable items.
                                if (connectedToWifi && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (trackItem.isDownloadable() && trackItem.type.isStream() == false) {
                                        activity.audioCacheService.download(trackItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing is stale, so it is reset to STOPPED.
                                    if (matchesAudioService == false || trackMatchesAudioService == false) {

                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The playing track's cache status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (matchesAudioService == true && trackMatchesAudioService == true) {
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {

                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a playback service, only the downloaded-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {

                                    boolean cacheFileExists = false;
                                    if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        String cacheFilename = activity.audioCacheService.getFilePath(uri);
                                        File cacheFile = new File(cacheFilename);
                                        cacheFileExists = cacheFile.exists();
                                    }
                                    if (cacheFileExists == false || externalStorageIsAvailable == false) {

                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            return new Boolean(needRefresh);
        }

        /**
         * Nothing to do on cancel; the list is left as it is.
         */
        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // A cancelled task skips the redraw; onStop cancels it before the activity's views are
            // released.
            if (isCancelled() == false) {

                if (needRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconnects the seek bar to the service. It is enabled only while the service plays this
     * playlist; its max is the track duration and its progress the current position, with -1 shown
     * as 0 and "0:00". While playing, progressUpdater is scheduled after 1000 ms. A drag seeks the
     * service only for user changes on the current playlist.
     */
    private void updateSeekBar() {

        // Always looked up again, since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist() == true) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view reference was cleared, which
                    // playTrackAt and onStop both do.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTimeDisplay = TimeFormatter.formatTime(currentPosition);
                        setCurrentTimeText(currentTimeDisplay);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeDisplay = TimeFormatter.formatTime(duration);
                        setTotalTimeText(totalTimeDisplay);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        // Starts the once-a-second updates; progressUpdater keeps rescheduling
                        // itself while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    seekBar.setProgress(0);

                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from broadcasts and
                        // the updater also reach this listener, and must not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String currentTimeDisplay = TimeFormatter.formatTime(progress);
                                setCurrentTimeText(currentTimeDisplay);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing flag; updatePlayPauseButtons also re-checks
                // the playlist match.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        // Each run flips the time's visibility. blinkVisible starts false, so the first run hides
        // the time and the next shows it again.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (blinkVisible == false);
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Updates position and time from the service, then reposts itself after 1000 ms while the
        // service reports playing. The chain ends when playback stops or seekBar is null, as after
        // onStop.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio122676.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Phase of the blink: whether the next toggle makes the time visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so its looper is the one of the thread building the activity.
     * Metadata callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * The manager reads the playlist to save from its static slot, so setCurrentPlaylist must run
     * before startService. The file name matches the one used by load and expand.
     */
    private void savePlaylistToFile() {

        Intent playlistIntent = new Intent("com.dorsaro.asmaul.husna.lengkap.Audio122676.PlaylistManager.action.SAVE", null, this, Audio122676_PlaylistManager .class);
        String playlistFilename = "Audio122676_playlist.json";
        playlistIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio122676_PlaylistManager .setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * When the playback service connects, the seek bar, blink and mode icons are brought in line
     * with it. A non-empty service playlist that matches this one is adopted, so the list shows
     * the service's live current track and order. An empty service receives this playlist instead.
     * A non-matching service playlist is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds a reference to the service; get() is read once here and kept in
            // audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist otherPlaylist = audioService.getPlaylist();

                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.matches(otherPlaylist)) {

                        playlist = otherPlaylist;

                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);


                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((TrackListAdapter)adapter).setPlaylist(otherPlaylist);
                        }
                    }
                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending playback refresh starts track 0 now that the service exists.
                if (pendingPlaybackRefresh) {

                    playTrackAt(0);
                    pendingPlaybackRefresh = false;
                }
            }


            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName arg0) {

            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is switched to this screen's session file. If it holds
     * another file, that file is saved first and this name set as pending; the same file is left
     * loaded; with none loaded, this file is loaded. A fresh sync task then runs, replacing the
     * reference to any earlier one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            String cacheSessionFilename = "Audio122676_cache.dat";
            if (cacheSessionFilename.length() > 0) {
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    if (!cacheSessionFilename.equals(cacheService.loadedFileName)) {
                        cacheService.pendingFileName = cacheSessionFilename;
                        cacheService.save(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                } else {
                    cacheService.load(cacheSessionFilename);
                }
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio122676.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {

            // Marks the cache connection gone; audioCacheService itself is not cleared here.
            cacheServiceBound = false;

            serviceSession = null;
        }
    };
}
