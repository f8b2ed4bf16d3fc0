/*
 * Fields are package-private and set in place; empty() returns a new object on every call, so an
 * empty item is never shared.
 */
package com.velsatix.zackknightbomdiggy;

/**
 * One cached address: the size and path of its file, whether that file is available, and the
 * state of its download. AudioCacheMap reads and sets the fields.
 */
public class CacheItem {

    /**
     * Constants are parcelled by name, so renaming one makes earlier saved caches fail to load.
     */
    public enum DownloadState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    int size;
    DownloadState state = DownloadState.NONE;
    String filePath = "";
    boolean available;

    /** A new item with no file, in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
