/*
 * Callback pair for RadioMetadataTask, which calls exactly one of the two methods when its fetch
 * finishes.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * Receives a station's metadata, or the message resource id and the stream URL of a failure.
 */
interface RadioMetadataListener {
    void onRadioStationMetadataFetched(TrackMetadata result);

    void onRadioStationMetadataError(int resId, String url);
}
