/*
 * Checks the track info dialog opened from a row's context menu: tags read through
 * MediaMetadataRetriever for bundled and web files, a station's status page for streams, and the
 * toasts shown on failure. trackInfo selects the menu group and waits until the latest dialog is
 * showing with its title view inflated, so every assertion reads a fully built dialog.
 * Robolectric's retriever shadow is fed metadata per data source, and a LocalWeb server serves the
 * station's status page. The last test parses status pages directly through
 * TrackMetadata.fromStatusPage.
 */
package com.dorsaro.asmaul.husna.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class TrackInfoTest {

    /**
     * Context menu group of the track info item.
     */
    private static final int TRACK_INFO = 6;

    /** Asks for the row's track info and waits for the info dialog. */
    private static Dialog trackInfo(Activity activity, int position) {
        Screen.selectContextItem(activity, position, TRACK_INFO);
        // Waiting for title_text as well as isShowing means the content view is in place before
        // the tests look up its fields.
        Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bundledTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        // Every file descriptor maps to the key "bundled file", so metadata registered under that
        // key answers for whichever bundled asset the activity opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled file");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled file"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        Activity activity = Start.launch();
        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals("A short placeholder tone at 220 Hz.", text(dialog, R.id.description_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        // Sections without values are hidden: no album tag was registered, and a file has no
        // station section.
        assertFalse(shown(dialog, R.id.album_heading));
        assertFalse(shown(dialog, R.id.shoutcast_text));

        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
        assertFalse(((Audio122676) activity).showingTrackInfo);
    }

    @Test
    public void webFileShowsTheTagsReadFromItsUri() throws Exception {
        // Metadata is keyed by this URI string, so the retriever must be given the track's URI as
        // is.
        String uri = "http://127.0.0.1:9/file.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity activity = Start.launch();
        Screen.showPlaylist(activity, Screen.track(AudioItem.Type.FILE, "Web file", uri));
        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Web file", text(dialog, R.id.title_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // No artist was registered, so its field is hidden.
        assertFalse(shown(dialog, R.id.artist_text));
    }

    @Test
    public void streamShowsWhatItsStationReports() throws Exception {
        // The expected text below reads the comma-separated fields as current listeners 5, status
        // 1 (online), peak 10, maximum 100, unique 7 and bitrate 128. Everything after that,
        // commas included, is the song title.
        String page = "<html><body>5,1,10,100,7,128,Singer - Song, live</body></html>";
        // The page is served at /7.html on the same server as the stream's URL.
        try (LocalWeb station = new LocalWeb().serve("/7.html", "text/html", page.getBytes(StandardCharsets.UTF_8), 0)) {
            Activity activity = Start.launch();
            Screen.showPlaylist(activity, Screen.track(AudioItem.Type.STREAM, "Radio", station.url("/stream")),
                    Screen.track(AudioItem.Type.FILE, "Web file", "http://127.0.0.1:9/file.mp3"));
            Dialog dialog = trackInfo(activity, 0);

            String separator = System.getProperty("line.separator");
            // The title joins the track title and the song with a blank line, using the platform
            // line separator.
            assertEquals("Radio" + separator + separator + "Singer - Song, live", text(dialog, R.id.title_text));
            assertEquals("Station is online" + separator + "Listeners: 5 (7 unique)" + separator + "Peak listeners: 10"
                    + separator + "Maximum listeners: 100" + separator + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));

            // A file's info opened next shows no station section (Android prepares the dialog again).
            dialog.cancel();
            // Row 1 is the web file; no metadata was registered for it, so only its title is
            // checked.
            Dialog fileInfo = trackInfo(activity, 1);
            ((Audio122676) activity).onPrepareDialog(2, fileInfo);
            assertEquals("Web file", text(fileInfo, R.id.title_text));
            assertFalse(shown(fileInfo, R.id.shoutcast_text));
        }
    }

    @Test
    public void stationThatFailsIsShownWithoutDataAndNotAskedAgain() throws Exception {
        // A body that is not a status page makes parsing fail.
        try (LocalWeb station = new LocalWeb().serve("/7.html", "text/html", "not a status page".getBytes(StandardCharsets.UTF_8), 0)) {
            Activity activity = Start.launch();
            Screen.showPlaylist(activity, Screen.track(AudioItem.Type.STREAM, "Radio", station.url("/stream")));
            Dialog dialog = trackInfo(activity, 0);
            // The failure shows a toast but still opens the dialog, with only the track title.
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertFalse(shown(dialog, R.id.shoutcast_text));
            dialog.cancel();

            // Asking again for the same stream must reuse the earlier failure: the server is still
            // hit only once.
            trackInfo(activity, 0);
            assertEquals(1, station.hits.get());
        }
    }

    @Test
    public void assetThatCannotBeOpenedEndsInAToast() throws Exception {
        Activity activity = Start.launch();
        // An asset track whose file the app cannot open.
        Screen.showPlaylist(activity, Screen.track(AudioItem.Type.ASSET, "Gone", "missing.wav"));
        Screen.selectContextItem(activity, 0, TRACK_INFO);
        // The toast is the only sign of the failure, so the test waits for it.
        Host.runUntil(() -> "Unable to read the track's details".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is removed (Robolectric's removeDialog forgets it without closing it).
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void statusPageIsReadOnlyWhenWellFormed() {
        // Fields are listeners 3, status 0, peak 4, maximum 50, unique 2, bitrate 64, then the
        // title. Upper-case tags are accepted, and the title keeps its comma.
        TrackMetadata read = TrackMetadata.fromStatusPage("<HTML><body>3,0,4,50,2,64,A, B</body></HTML>");
        assertEquals(3, read.currentListeners);
        assertEquals(0, read.streamStatus);
        assertEquals(64, read.bitrate);
        assertEquals("A, B", read.getSongTitle());
        // Too few fields gives null.
        assertNull(TrackMetadata.fromStatusPage("<body>3,1,4</body>"));
        // A non-numeric count gives null rather than a partial result.
        assertNull(TrackMetadata.fromStatusPage("<body>x,1,4,50,2,64,Song</body>"));
    }
}
