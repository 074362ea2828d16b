/*
 * The only choice there is: PodcastPreferences always answers STREAM.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
    STREAM
}
