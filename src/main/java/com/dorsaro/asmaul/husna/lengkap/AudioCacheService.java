/*
 * Keeps an in-memory store of audio entries keyed by source URI, saves and reloads that store
 * through the AudioCacheSaver and AudioCacheLoader services, and starts downloads and deletions
 * for single entries. Requests come in through onStartCommand and are sent to save, load, download
 * or delete. Results come back as broadcasts to three inner receivers, which update the shared
 * state and send matching AudioCache.* broadcasts. The receivers and the public methods share the
 * cache field, the saving and loading file names, and pendingFileName. A load asked for while a
 * save runs is parked in pendingFileName and started once that save reports back, so loads wait
 * for saves. onCreate must run before other calls, because it attaches the status listener to the
 * map and registers the receivers.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dorsaro.asmaul.husna.lengkap.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Caches downloaded audio files
 * Uses an {@link AudioCacheMap} to keep track of the cached files
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /* Name of the cache file that was last loaded */
    String loadedFileName = "";
    /**
     * A load request put off because a save was running; the empty string means none. It is
     * cleared when that load starts or finishes, and it is read after each save result.
     */
    String pendingFileName = "";
    /**
     * Name of the file the saver is currently writing. Saver results for any other name are
     * ignored, and save() will not start a second save under the same name.
     */
    private String savingFileName;
    /**
     * True from save() until the saver reports SAVED, CANCELLED or ERROR; while it is true, load()
     * defers its request instead of starting the loader.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file the loader is reading. Loader results for other names are dropped, and
     * load() ignores a repeat request for this name while it is outstanding.
     */
    private String loadingFileName;

    /**
     * Replaced as a whole when the loader reports LOADED, and set to null in onDestroy, so every
     * delegating method below checks for null.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Listener to handle download events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Turns FileDownloader broadcasts into cache state and AudioCache.* broadcasts, but only
         * for URIs the cache already contains, so downloads of unknown URIs change nothing here. A
         * null or empty FROM_URI is dropped in every branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This test stands apart from the else-if chain below, but an action can equal only
            // one of these strings, so at most one branch runs.
            if ("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download has started
                final String fromPath =
                        intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.contains(fromPath)) {
                        final String toPath = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH");
                        // The status is set before the DOWNLOADING broadcast goes out, so a
                        // receiver that queries the service on that broadcast already sees
                        // DOWNLOADING.
                        cache.setStatus(fromPath, CacheState.DOWNLOADING);
                        broadcastDownloading(fromPath, toPath);
                    }
                }
            }

            if ("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromPath =
                        intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.contains(fromPath)) {
                        final String toPath = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH");
                        // Both the downloaded flag and the status change here; delete() later
                        // turns the flag back to false and sets the status to READY.
                        cache.setDownloaded(fromPath, true);
                        cache.setStatus(fromPath, CacheState.DOWNLOADED);
                        // The autoplay choice made in download() travels through the downloader
                        // and returns here; it defaults to false when the extra is missing.
                        final boolean autoplay =
                                intent.getBooleanExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY", false);
                        broadcastDownloaded(fromPath, toPath, autoplay);
                    }
                }
            } else if ("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromPath =
                        intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.contains(fromPath)) {
                        // A cancelled download only changes the entry's status; no AudioCache
                        // broadcast is sent for it here.
                        cache.setStatus(fromPath, CacheState.CANCELLED);
                    }
                }
            } else if ("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromPath =
                        intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (cache.contains(fromPath)) {
                        cache.setStatus(fromPath, CacheState.ERROR);
                        final String error =
                                intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is forwarded with the URI in
                        // the FILE extra. Otherwise FILE is empty.
                        if (error != null && error.length() > 0) {
                            // Example: ERROR_MESSAGE "timeout" for URI u sends ERROR with FILE=u
                            // and ERROR_MESSAGE="timeout"; a null or empty message sends ERROR
                            // with FILE="" and no message.
                            broadcastError(fromPath, error);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener to handle saving events
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Accepts results only for the file named in savingFileName. Each outcome clears the
         * saving state first and then starts any deferred load. The order matters: load() would
         * defer again while saving is still true.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorsaro.asmaul.husna.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName =
                        intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
                // Example: with savingFileName "a.dat", a SAVED for "b.dat" is ignored, while one
                // for "a.dat" sends SAVED and frees the way for a pending load.
                if ((fileName != null && fileName.equals(savingFileName))) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // Runs the load that was put off during this save; pendingFileName is cleared
                    // after the call.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dorsaro.asmaul.husna.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName =
                        intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
                if ((fileName != null && fileName.equals(savingFileName))) {
                    // Notify that saving was cancelled
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dorsaro.asmaul.husna.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName =
                        intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
                if ((fileName != null && fileName.equals(savingFileName))) {
                    // Notify that saving failed
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Listener to handle loading events
     * Receives the results from #AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results for the file named in loadingFileName only. On LOADED the loaded
         * map replaces the current one, so entries and statuses held only in the old map are no
         * longer reached through this service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorsaro.asmaul.husna.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Remembered so that onDestroy writes the store back to the same file.
                    loadedFileName = fileName;

                    // Set our new cache
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUDIO_CACHE");

                    // A deferred request for the same file is already met by this load, so it is
                    // dropped.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Set it's listener
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fromPath, CacheState status) {
                            broadcastStatusChange(fromPath, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fromPath, status);
                            }
                        }
                    });

                    // Notify that loading has completed
                    broadcastLoaded(fileName);
                    // The loading state is cleared only after the LOADED broadcast has been sent.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.dorsaro.asmaul.husna.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
                // On cancel or error the current map is kept unchanged; only the loading state is
                // cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Notify that loading was cancelled
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.dorsaro.asmaul.husna.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Notify that loading failed
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /* Receivers used by this service */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each receiver is null while unregistered; onCreate and onDestroy use that to register or
     * unregister each one only once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * One external listener, set through setListener. It is called after the STATUS_CHANGE
     * broadcast for each status change reported by the map.
     */
    private StatusListener statusListener;
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this service, so bound clients can call
        // the AudioCacheStore methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        // Like the other delegating methods below, this falls back to a neutral value (an empty
        // item, "", NONE or false), or does nothing, when cache is null after onDestroy.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final void setListener(StatusListener listener) {
        // The listener is stored on the service, not on the map, so it survives the map being
        // replaced by a load.
        this.statusListener = listener;
    }

    @Override
    public final void setDownloaded(final String fromUri, final boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, isDownloaded);
        }
    }

    @Override
    public final void setFilePath(final String fromUri, final String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setStatus(final String fromUri, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setProgress(final String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setStatusAndProgress(final String fromUri, int progress, CacheState status) {
        if (cache != null) {
            cache.setStatusAndProgress(fromUri, progress, status);
        }
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setTrackOffset(final String fromUri, int offset) {
        if (cache != null) {
            cache.setTrackOffset(fromUri, offset);
        }
    }

    @Override
    public final boolean hasFile(final String fromUri) {
        return cache != null && cache.hasFile(fromUri);
    }

    @Override
    public final boolean contains(final String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String fromPath) {
        return cache != null ? cache.getFilePath(fromPath) : "";
    }

    @Override
    public final String getFileName(final String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    @Override
    public final String generateFileName(String url) {
        return cache != null ? cache.generateFileName(url) : "";
    }

    /**
     * Starts a save only for a non-empty name, with a live cache, and when that name is not
     * already being saved. A different name while a save runs starts a second saver and overwrites
     * savingFileName, so results for the first save are then ignored.
     */
    final void save(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                // Skip if this file is already being saved
                if (!fileName.equals(savingFileName)) {
                    final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
                    // The cast requires the current store to be an AudioCacheMap; it is sent as a
                    // parcelable extra to the saver.
                    saveCacheIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    saveCacheIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME", fileName);

                    // These are set before startService, so a load that arrives before the saver
                    // replies is deferred.
                    saving = true;
                    savingFileName = fileName;

                    // Save currently used cache to file
                    startService(saveCacheIntent);
                }
            }
        }
    }

    final void broadcastSaved(final String fileName) {
        Intent broadCastIntent = new Intent();
        // Every outgoing broadcast carries CATEGORY_DEFAULT, the same category the filters in
        // onCreate require for incoming ones.
        broadCastIntent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.SAVED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME", fileName);
        sendBroadcast(broadCastIntent);
    }

    /**
     * There are three outcomes. While saving, the name is parked in pendingFileName. If the name
     * differs from loadingFileName, the loader starts. If it is the same name, the request is
     * ignored. Example: save("a") is running and load("b") parks "b"; when SAVED for "a" arrives,
     * load("b") runs and the loader starts.
     */
    final void load(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (saving) {
                    // Runs once the save ends, so the loader never reads a file being written.
                    pendingFileName = fileName;
                } else if (!fileName.equals(loadingFileName)) {
                    final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                    loadCacheIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME", fileName);

                    loading = true;
                    loadingFileName = fileName;

                    // Read cache to memory
                    startService(loadCacheIntent);

                    // A load started directly meets any deferred request for the same file.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(final String fileName) {
        Intent broadCastIntent = new Intent();
        // The receiver in this service only marks the loading state; this broadcast lets other
        // components react once the new map is active.
        broadCastIntent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.LOADED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME", fileName);
        sendBroadcast(broadCastIntent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent broadCastIntent = new Intent();
        // Both the saver and loader receivers use this broadcast, so FILENAME is the only way to
        // tell which operation was cancelled.
        broadCastIntent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.CANCELLED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME", fileName);
        sendBroadcast(broadCastIntent);
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced, so the service always starts with
        // its own writable map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Each status change from the map becomes a STATUS_CHANGE broadcast and, when one is set,
        // a call to the external listener, in that order.
        cache.setListener(new StatusListener() {

            @Override
            public void onStatusChanged(final String key, final CacheState status) {
                broadcastStatusChange(key, status);

                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        });

        // Registers each receiver only if it is not yet registered, so a repeat onCreate adds no
        // duplicate receivers.
        if (downloaderReceiver == null) {
            final IntentFilter downloadIntentFilter = new IntentFilter("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverIntentFilter = new IntentFilter("com.dorsaro.asmaul.husna.lengkap.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.dorsaro.asmaul.husna.lengkap.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.dorsaro.asmaul.husna.lengkap.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverIntentFilter);
                // Saving
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderIntentFilter = new IntentFilter("com.dorsaro.asmaul.husna.lengkap.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.dorsaro.asmaul.husna.lengkap.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.dorsaro.asmaul.husna.lengkap.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderIntentFilter);
                // Loading
                loading = false;
                // The loading state is reset for the same reason as the saving state above.
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU on, the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it; older releases have no such flag and use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so the results of the final save below are not
        // received by this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Saving
            saving = false;
            // Clearing savingFileName here means a save still running under the loaded name does
            // not block the final save below.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            // Loading
            loading = false;
            loadingFileName = "";
        }

        // Writes the store back to the file it was loaded from; if nothing was loaded,
        // loadedFileName is "" and save() does nothing. The map is put into the intent before
        // cache is set to null.
        save(loadedFileName);

        // Clear listener to prevent any further calls
        if (cache != null) {
            // Detaching the listener stops any later change to this map from sending broadcasts or
            // reaching statusListener.
            cache.setListener(null);
        }

        // From here on, every delegating method takes its null fallback, and download and delete
        // return false.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sends each action to a handler. START and SET_ITEM do nothing beyond starting the
        // service. START_NOT_STICKY means Android does not recreate the service after it is killed
        // unless new intents arrive.
        final String action = intent.getAction();
        String fileName;

        // Do nothing if unknown action
        if (action.equals("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.START")) {

        } else if (action.equals("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME falls back to this default name; LOAD_CACHE below
                // uses the same default, so a save and a later load without names use the same
                // file.
                fileName = "com.dorsaro.asmaul.husna.lengkap_cache.dat";
            }
            save(fileName);
        } else if (action.equals("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.dorsaro.asmaul.husna.lengkap_cache.dat";
            }
            load(fileName);
        } else if (action.equals("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.DOWNLOAD")) {
            final String fromPath = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dorsaro.asmaul.husna.lengkap.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY", false);
            // The boolean result is not used on this path; callers learn the outcome only from the
            // broadcasts.
            download(fromPath, overwrite, autoplay);
        } else if (action.equals("com.dorsaro.asmaul.husna.lengkap.AudioCache.action.DELETE")) {
            final String fromPath = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI");
            delete(fromPath);
        }

        return START_NOT_STICKY;
    }

    /**
     * Downloads the file http resource.
     * If the file is already cached, an ALREADY_IN_CACHE broadcast is sent.
     * Otherwise the download is handed to the FileDownloader service, which
     * reports its progress through its own broadcasts.
     * Note: Checks device for Internet connection before initializing service.
     * Note: method calls startService.
     *
     * @param fromUri The source audio file location
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        // Returns false for a null cache or an empty URI, and when there is no connection; returns
        // true when the file is already cached or the download was handed off.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }


        /**
         * We already have the file?
         */
        if (!overwrite && cache.hasFile(fromUri)) {
            // Both the cache record and the file on disk are needed. If the record says the file
            // exists but it is gone from disk, the code falls through and downloads it again.
            final String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                // Set status
                cache.setStatus(fromUri, CacheState.READY);

                // Already in cache
                Intent intent = new Intent();
                intent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH", toPath);
                intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                // No download is started; the receiver gets TO_PATH and AUTOPLAY just as if the
                // download had finished.
                return true;
            }
        }

        // Without a connection the method returns before the QUEUED status is set, so the entry
        // keeps its earlier status.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Mark entry pending download
        cache.setStatus(fromUri, CacheState.QUEUED);

        // Ensure cache directory exists
        new File(cache.getCacheDirPath()).mkdirs();

        // Prepare Intent for downloading the file
        final String toPath = cache.generateFileName(fromUri);
        // The target path is generated from the URI and stored in the entry before the intent is
        // built; TO_PATH is then read back from the cache.
        cache.setFilePath(fromUri, toPath);

        final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH", cache.getFilePath(fromUri));
        downloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE=false, whatever the caller passed; the caller's
        // overwrite flag only decides whether the ALREADY_IN_CACHE shortcut above is skipped.
        downloadIntent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // The Accept header asks for audio, and text/html is listed separately in the unacceptable
        // types sent to the downloader.
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.dorsaro.asmaul.husna.lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Progress and results return as FileDownloader broadcasts, which FileDownloaderReceiver
        // handles.
        startService(downloadIntent);
        return true;
    }

    /**
     * Deletes the file. Upon completion the method broadcast's one of the
     * following broadcasts depending on the deletion result:
     * 1) AudioCache.broadcast.DELETED
     * 2) AudioCache.broadcast.ERROR
     *
     * @param fromPath The source audio file uri
     */
    public final boolean delete(final String fromPath) {
        // Returns false for a null cache, an empty URI, or an entry with no file; returns true in
        // every other case, including when nothing was on disk, even though the file deletion
        // itself finishes later.
        if (cache == null || fromPath == null || fromPath.length() <= 0) {
            return false;
        }

        // Entry not in cache
        if (!cache.hasFile(fromPath)) {
            return false;
        }
        final String toPath = cache.getFilePath(fromPath);
        // Without a stored path there is nothing to remove, so it returns true and leaves the
        // entry's state unchanged.
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }

        if (!new File(toPath).exists()) {
            // When the file is already gone, the entry is reset at once and no DELETED broadcast
            // is sent.
            cache.setDownloaded(fromPath, false);
            cache.setStatus(fromPath, CacheState.READY);
            return true;
        }

        // Remove the file in the background
        final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            // The result goes through the service's own setters, which skip the update once cache
            // is null, so a result that arrives after onDestroy changes no state.
            @Override
            public void onResult(boolean isDeleted) {
                if (isDeleted) {
                    setDownloaded(fromPath, false);
                    setStatus(fromPath, CacheState.READY);
                    broadcastDeleted(fromPath, toPath);
                } else {
                    // The error message is the unable_to_delete_file string resource, formatted
                    // with the target path.
                    broadcastError(fromPath, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        });
        // FileDeleter is given the target path, and its callback above reports the result.
        deleter.execute(toPath);
        return true;
    }

    /**
     * Broadcasts an error without details
     */
    final void broadcastError() {
        // Sends ERROR with FILE set to the empty string and no ERROR_MESSAGE extra.
        broadcastError("");
    }

    /**
     * Broadcasts an error
     *
     * @param errorLocation The value sent in the FILE extra
     */
    final void broadcastError(final String errorLocation) {
        Intent intent = new Intent();
        intent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE carries whatever the caller passes, which is the empty string in the no-argument
        // form.
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILE", errorLocation);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with a message
     *
     * @param file         The uri of the file the error relates to
     * @param errorMessage The error message
     */
    final void broadcastError(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.ERROR_MESSAGE", errorMessage);
        // FILE holds the source URI, not the local path, so listeners can match the error to the
        // entry they asked about.
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts download status change event
     */
    final void broadcastStatusChange(String fromPath, CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum's name, so receivers can turn it back into a value with
        // CacheState.valueOf.
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.STATUS", cacheState.name());
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FILE", fromPath);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts a deleted message
     *
     * @param fromPath The uri to the original resource
     * @param toPath   The path to the installation location
     */
    final void broadcastDeleted(String fromPath, String toPath) {

        final Intent intent = new Intent();
        intent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Both the source URI and the local path that was removed are included.
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", fromPath);
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts a downloading message
     *
     * @param fromUri The uri to the original resource
     * @param toPath  The path to the installation location
     */
    final void broadcastDownloading(String fromUri, String toPath) {

        final Intent intent = new Intent();
        intent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", fromUri);
        // TO_PATH is passed on as the downloader reported it; it may be null if that extra was
        // missing.
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts a downloaded message
     *
     * @param fromUri  The uri to the original resource
     * @param toPath   The path to the installation location
     * @param autoplay Whether the file should play when installed
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {

        final Intent intent = new Intent();
        intent.setAction("com.dorsaro.asmaul.husna.lengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH", toPath);
        // Lets the listener decide whether to start playback as soon as the file is in place.
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

}
