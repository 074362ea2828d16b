/*
 * A fixed preference lookup: getPlayerType ignores its context and always answers STREAM, the only
 * PlayerType.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** This app streams or plays its tracks in place; it has no other player type to choose. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
