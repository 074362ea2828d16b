/*
 * Declares that callback's single method and its argument type, which adds no members to
 * PodcastMetadata.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * The file-tags callback in another form: one call with the tags, or null without them.
 */
interface TrackDetailsListener {

    class TrackDetails extends PodcastMetadata {
    }

    void onTrackDetails(TrackDetails md);
}
