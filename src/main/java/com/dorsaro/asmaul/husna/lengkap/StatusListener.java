/*
 * Gets the entry's source path together with its new CacheItem state.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * Told of every change of a cache entry's status.
 */
interface StatusListener {
    void onStatusChanged(String fromPath, CacheItem.CacheState status);
}
