/*
 * The cache contract shared by the player and the cache services, keyed by source URI. Readers
 * return values of the URI's entry, setters change one field of it, and setListener registers who
 * hears status changes.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * The audio cache: an entry per source URI.
 */
interface AudioCacheStore {

    CacheItem getItem(String fromUri);

    void setListener(StatusListener listener);

    void setDownloaded(String fromUri, boolean isDownloaded);

    void setFilePath(String fromUri, String filePath);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setProgress(String fromUri, int progress);

    void setStatusAndProgress(String fromUri, int progress, CacheItem.CacheState status);

    void setTrackOffset(String fromUri, int offset);

    /** The directory that holds the cached files. */
    String getCacheDirPath();

    boolean hasFile(String fromUri);

    boolean contains(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /** A path in the cache directory for a copy of the URI. */
    String generateFileName(String url);
}
