/*
 * Runnable that opens the track info dialog without fetched details. It removes dialog id 3, fills
 * the title and description from the item, blanks the other fields, then prepares the dialog and
 * shows dialog id 2.
 */
package com.dorsaro.asmaul.husna.lengkap;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio122676 audio;

    TrackInfoFallback(Audio122676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.dismissTrackInfoLoading();
        // Unlike TrackInfoCallback, click readiness is restored here before the fields are filled.
        audio.setTrackClickReady();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
