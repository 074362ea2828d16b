/*
 * Receives TrackDetails for one AudioItem and removes dialog id 3. It copies the item's title and
 * description, plus the details' artist, album and year, into the activity's trackInfo fields,
 * then prepares and shows dialog id 2.
 */
package com.dorsaro.asmaul.husna.lengkap;

final class TrackInfoCallback implements TrackDetailsListener {
    final AudioItem item;
    final Audio122676 audio;


    TrackInfoCallback(Audio122676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails md) {
        audio.removeDialog(3);
        audio.dismissTrackInfoLoading();

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings rather than nulls in the
        // details fields.
        if (md != null) {
            audio.trackInfoArtist = md.artist;
            audio.trackInfoAlbum = md.album;
            audio.trackInfoYear = md.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackDialog();
        audio.showingTrackInfo = true;
        audio.setTrackClickReady();
        audio.showDialog(2);
    }
}
