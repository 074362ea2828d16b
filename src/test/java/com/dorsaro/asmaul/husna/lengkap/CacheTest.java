/*
 * Drives AudioCacheService through the intents and broadcasts it uses, against LocalWeb servers.
 * It covers downloads, error cases, deletion, saving and loading the cache file, keeping the cache
 * in step with the player screen, and the cache actions on the track menu. Results are read from
 * the broadcasts the application recorded and from the instance Host keeps running. Waits go
 * through Host.runUntil because transfers run off the main thread.
 */
package com.dorsaro.asmaul.husna.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class CacheTest {

    private static final String PACKAGE = "com.dorsaro.asmaul.husna.lengkap";
    /**
     * Zero bytes, since only the length is checked once written.
     */
    private static final byte[] AUDIO = new byte[4096];

    /**
     * The application keeps every broadcast since the test began, so counts include earlier ones
     * of the same test. That is why the DELETED checks later expect one and then two.
     */
    private static List<Intent> sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals(action)).collect(Collectors.toList());
    }

    /** Sends the cache service an intent as the activity does, and returns the service. */
    private static AudioCacheService cache(String action, String extraName, String extra) {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(PACKAGE + ".AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(extraName, extra));
        // Settling lets Host deliver the start on the main looper, so running returns the created
        // instance rather than null.
        Host.settle();
        return Host.running(AudioCacheService.class);
    }

    private static AudioCacheService download(String uri) {
        return cache("DOWNLOAD", PACKAGE + ".extra.FROM_URI", uri);
    }

    @Test
    public void webTrackIsDownloadedIntoTheCache() throws Exception {
        try (LocalWeb web = new LocalWeb().serve("/a.mp3", "audio/mpeg", AUDIO, 0)) {
            String uri = web.url("/a.mp3");
            Application app = RuntimeEnvironment.getApplication();
            // Built by hand to carry the boolean AUTOPLAY extra, which cache() cannot do because
            // it only puts a String.
            app.startService(new Intent(PACKAGE + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                    .putExtra(PACKAGE + ".extra.FROM_URI", uri).putExtra(PACKAGE + ".extra.AUTOPLAY", true));
            Host.runUntil(() -> !sent(PACKAGE + ".AudioCache.broadcast.DOWNLOADED").isEmpty());
            AudioCacheService service = Host.running(AudioCacheService.class);

            // The default of false makes the check fail when the extra is missing, not only when
            // it is false.
            assertTrue(sent(PACKAGE + ".AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false));
            // One download must send exactly these three statuses, in this order.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent(PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE").stream()
                    .map(intent -> intent.getStringExtra(PACKAGE + ".extra.STATUS")).collect(Collectors.toList()));
            File file = new File(service.getFilePath(uri));
            assertEquals(service.getCacheDirPath(), file.getParent());
            assertEquals(AUDIO.length, file.length());

            // A second request for the same address is answered with ALREADY_IN_CACHE, and the hit
            // count of 1 shows the server was not asked again.
            download(uri);
            Host.runUntil(() -> !sent(PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE").isEmpty());
            assertEquals(1, web.hits.get());
        }
    }

    @Test
    public void pageInPlaceOfAudioAndDeadServerEndInError() throws Exception {
        // Audio bytes are sent with an HTML content type, so the service must end in ERROR and
        // leave no file.
        try (LocalWeb web = new LocalWeb().serve("/page.mp3", "text/html; charset=utf-8", AUDIO, 0)) {
            AudioCacheService service = download(web.url("/page.mp3"));
            Host.runUntil(() -> service.getStatus(web.url("/page.mp3")) == CacheItem.CacheState.ERROR);
            assertFalse(new File(service.getFilePath(web.url("/page.mp3"))).exists());
        }
        // The address is taken while the server is open, so once it is closed the address names a
        // port where nothing listens.
        LocalWeb closed = new LocalWeb();
        String gone = closed.url("/gone.mp3");
        closed.close();
        AudioCacheService service = download(gone);
        Host.runUntil(() -> service.getStatus(gone) == CacheItem.CacheState.ERROR);
        assertEquals(2, sent(PACKAGE + ".AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() throws Exception {
        try (LocalWeb web = new LocalWeb().serve("/a.mp3", "audio/mpeg", AUDIO, 0)) {
            String uri = web.url("/a.mp3");
            AudioCacheService service = download(uri);
            Host.runUntil(() -> service.hasFile(uri));
            File file = new File(service.getFilePath(uri));

            // With no active network, deleting must still remove the file and its entry.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
            cache("DELETE", PACKAGE + ".extra.FROM_URI", uri);
            Host.runUntil(() -> !sent(PACKAGE + ".AudioCache.broadcast.DELETED").isEmpty());
            assertFalse(file.exists());
            assertFalse(service.hasFile(uri));

            // The entry is marked downloaded again with no file behind it. The following delete
            // resets it to READY without a second DELETED broadcast, and cache() has settled
            // before the checks run.
            service.setDownloaded(uri, true);
            service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            cache("DELETE", PACKAGE + ".extra.FROM_URI", uri);
            assertFalse(service.hasFile(uri));
            assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
            assertEquals(1, sent(PACKAGE + ".AudioCache.broadcast.DELETED").size());

            // The service ends while the file is being deleted.
            assertTrue(file.createNewFile());
            service.setDownloaded(uri, true);
            // Called directly with start id 99, then destroyed at once. The DELETED broadcast
            // still arrives and the file is gone, so destruction does not stop a delete under way.
            service.onStartCommand(new Intent(PACKAGE + ".AudioCache.action.DELETE").putExtra(PACKAGE + ".extra.FROM_URI", uri), 0, 99);
            service.onDestroy();
            Host.runUntil(() -> sent(PACKAGE + ".AudioCache.broadcast.DELETED").size() == 2);
            assertFalse(file.exists());
        }
    }

    @Test
    public void savedCacheLoadsBackAndUnknownUrisAreIgnored() {
        AudioCacheService service = cache("START", "none", null);
        service.setFilePath("http://host/a.mp3", "/cache/a.mp3");
        service.setDownloaded("http://host/a.mp3", true);
        service.setStatus("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
        service.setTrackOffset("http://host/a.mp3", 1500);
        // A null file name saves to the package name plus "_cache.dat" in the files directory.
        cache("SAVE_CACHE", PACKAGE + ".extra.FILENAME", null);
        Host.runUntil(() -> !sent(PACKAGE + ".AudioCache.broadcast.SAVED").isEmpty());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), PACKAGE + "_cache.dat").exists());

        // Changed after the save, so a successful load must bring back the saved value of true.
        service.setDownloaded("http://host/a.mp3", false);
        AudioCacheStore before = service.cache;
        // An empty file name loads that same default file. The wait is for the store object to be
        // replaced.
        cache("LOAD_CACHE", PACKAGE + ".extra.FILENAME", "");
        Host.runUntil(() -> service.cache != before);
        CacheItem item = service.getItem("http://host/a.mp3");
        assertTrue(item.downloaded);
        assertEquals("/cache/a.mp3", item.filePath);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertEquals(1500, item.offset);

        // A FileDownloader result for an address the cache does not know must add no entry and
        // send no AudioCache DOWNLOADED.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PACKAGE + ".FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PACKAGE + ".extra.FROM_URI", "http://host/unknown.mp3"));
        Host.settle();
        assertFalse(service.contains("http://host/unknown.mp3"));
        assertTrue(sent(PACKAGE + ".AudioCache.broadcast.DOWNLOADED").isEmpty());

        // A load asked for while its file is being saved waits for the save.
        Application app = RuntimeEnvironment.getApplication();
        // Both starts are queued with no settle between them, so the load is asked for before the
        // save has finished.
        app.startService(new Intent(PACKAGE + ".AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(PACKAGE + ".extra.FILENAME", "later.dat"));
        app.startService(new Intent(PACKAGE + ".AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(PACKAGE + ".extra.FILENAME", "later.dat"));
        Host.runUntil(() -> "later.dat".equals(service.loadedFileName));
        assertEquals("/cache/a.mp3", service.getItem("http://host/a.mp3").filePath);
    }

    @Test
    public void screenSavesAnotherSessionBeforeLoadingItsOwn() throws Exception {
        AudioCacheService service = cache("LOAD_CACHE", PACKAGE + ".extra.FILENAME", "other.dat");
        Host.runUntil(() -> "other.dat".equals(service.loadedFileName));

        // Launching makes the service load the screen's own file. The other file exists
        // afterwards, so it was saved first, and no file name is left pending.
        Start.launch();
        Host.runUntil(() -> "Audio122676_cache.dat".equals(service.loadedFileName));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "other.dat").exists());
        assertEquals("", service.pendingFileName);
    }

    @Test
    public void syncDropsVanishedFilesAndMarksThePlayingTrack() throws Exception {
        Activity activity = Start.launch();
        AudioCacheService service = Host.running(AudioCacheService.class);
        Host.runUntil(() -> "Audio122676_cache.dat".equals(service.loadedFileName));
        // Adds an entry that claims a downloaded file at a path that does not exist.
        service.setFilePath("track_02.wav", "/gone/track_02.wav");
        service.setDownloaded("track_02.wav", true);
        Screen.row(activity, 0).performClick();
        Host.settle();

        // Pausing, stopping and resuming the screen must bring the cache back in step. The track
        // that plays becomes PLAYING, and the missing file is no longer counted as downloaded.
        Start.launched.pause().stop().start().resume();
        Host.runUntil(() -> service.getStatus("track_01.wav") == CacheItem.CacheState.PLAYING);
        assertFalse(service.getItem("track_02.wav").downloaded);
    }

    @Test
    public void trackMenuDownloadsCancelsAndRemoves() throws Exception {
        // 64 KiB sent as 64 pieces of 1 KiB, with 50 ms before each, takes at least 3.2 s. That is
        // long enough to cancel mid-transfer.
        byte[] slow = new byte[64 * 1024];
        try (LocalWeb web = new LocalWeb().serve("/a.mp3", "audio/mpeg", AUDIO, 0).serve("/slow.mp3", "audio/mpeg", slow, 50)) {
            Activity activity = Start.launch();
            Screen.showPlaylist(activity, Screen.track(AudioItem.Type.FILE, "A", web.url("/a.mp3")),
                    Screen.track(AudioItem.Type.FILE, "Slow", web.url("/slow.mp3")));
            AudioCacheService service = Host.running(AudioCacheService.class);

            // Each selection picks a menu item for a row by id and position, and the wait after it
            // checks the effect. The effects in turn are a download without autoplay, removal of
            // the file, then a download with autoplay.
            Screen.selectItem(activity, 12, 0);
            Host.runUntil(() -> service.hasFile(web.url("/a.mp3")));
            // The default of true makes a missing extra fail the check as well.
            assertFalse(sent(PACKAGE + ".AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", true));
            Screen.selectItem(activity, 19, 0);
            Host.runUntil(() -> !service.hasFile(web.url("/a.mp3")));
            Screen.selectItem(activity, 11, 0);
            Host.runUntil(() -> sent(PACKAGE + ".AudioCache.broadcast.DOWNLOADED").size() == 2);
            assertTrue(sent(PACKAGE + ".AudioCache.broadcast.DOWNLOADED").get(1).getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false));

            Screen.selectItem(activity, 12, 1);
            // Cancelling only after DOWNLOADING is seen makes it interrupt a running transfer,
            // whose partial file must then be removed.
            Host.runUntil(() -> service.getStatus(web.url("/slow.mp3")) == CacheItem.CacheState.DOWNLOADING);
            Screen.selectItem(activity, 13, 1);
            Host.runUntil(() -> service.getStatus(web.url("/slow.mp3")) == CacheItem.CacheState.CANCELLED);
            assertFalse(new File(service.getFilePath(web.url("/slow.mp3"))).exists());
        }
    }

    @Test
    public void trackMenuPlaysPausesStopsAndResetsTheOffset() throws Exception {
        try (LocalWeb web = new LocalWeb().serve("/a.mp3", "audio/mpeg", AUDIO, 0)) {
            String uri = web.url("/a.mp3");
            Activity activity = Start.launch();
            Screen.showPlaylist(activity, Screen.track(AudioItem.Type.FILE, "A", uri));
            AudioCacheService cache = Host.running(AudioCacheService.class);
            AudioService player = Host.running(AudioService.class);
            Screen.selectItem(activity, 12, 0);
            Host.runUntil(() -> cache.hasFile(uri));

            Screen.selectItem(activity, 14, 0);
            assertTrue(player.isPlaying());
            assertFalse(player.isStreaming());
            Screen.selectItem(activity, 16, 0);
            assertTrue(player.isPaused());
            Screen.selectItem(activity, 15, 0);
            assertTrue(player.isPlaying());

            // Offset and position are both set to 20 s before the reset, so the item's effect on
            // each can be seen: offset 0 and a position under one second.
            cache.setTrackOffset(uri, 20000);
            player.seekTo(20000);
            Host.settle();
            Screen.selectItem(activity, 18, 0);
            assertEquals(0, cache.getItem(uri).offset);
            assertTrue(player.getPosition() < 1000);

            Screen.selectItem(activity, 17, 0);
            assertTrue(player.isStopped());
        }
    }
}
