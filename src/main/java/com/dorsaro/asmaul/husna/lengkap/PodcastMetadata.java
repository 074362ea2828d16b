/*
 * A plain holder that FileMetadataTask fills from the retriever's artist, album and year keys.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * The tags that a track's file carries; null where the file has none.
 */
class PodcastMetadata {
    String artist;
    String album;
    String year;
}
