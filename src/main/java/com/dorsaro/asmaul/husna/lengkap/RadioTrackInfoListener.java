/*
 * Callback for a RadioMetadataTask tied to one player activity and one AudioItem. Metadata results
 * go to showTrackInfo for that item, and selected error codes record the failing url on the
 * activity.
 */
package com.dorsaro.asmaul.husna.lengkap;

final class RadioTrackInfoListener implements RadioMetadataTask.Listener {
    final AudioItem item;
    final Audio122676 audio;

    RadioTrackInfoListener(Audio122676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
        audio.showTrackInfo(item, md);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url in lastErrorUrl. Other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastErrorUrl = url;
                break;
            default:
                break;
        }
    }
}
