/*
 * Runnable that removes dialog id 3 on the given activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
    final Audio122676 audio;

    TrackInfoErrorHandler(Audio122676 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
