/*
 * Callback pair for FileMetadataTask, which calls exactly one of the two methods when a task
 * finishes.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * Receives a file's tags, or the message resource id and the path of a failure.
 */
interface FileMetadataListener {
    void onPodcastFileMetadataFetched(PodcastMetadata result);

    void onPodcastFileMetadataError(int resId, String path);
}
