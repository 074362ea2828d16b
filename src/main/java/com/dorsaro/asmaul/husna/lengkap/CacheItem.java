/*
 * A mutable record whose fields the cache map's setters and reader change in place. A new entry
 * starts with an empty path, not downloaded, status NONE, and zero progress and offset.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * One entry of the audio cache: where a web track's copy lives and what is happening to it.
 */
final class CacheItem {

    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String filePath = "";
    boolean downloaded;
    CacheState status = CacheState.NONE;
    int progress;
    /** Milliseconds into the track at which playback resumes. */
    int offset;

    /** The shared entry returned for URIs the cache does not hold. */
    static CacheItem empty() {
        return EMPTY;
    }
}
