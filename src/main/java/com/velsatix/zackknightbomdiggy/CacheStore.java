/*
 * In AudioCacheMap, reads never add items: getItem, getState and getFilePath answer for an unknown
 * address from an empty item, and hasItem tells the two cases apart. Of the setters, setState,
 * setItemState and setFilePath add an item there, while setItemSize and setAvailable do not.
 */
package com.velsatix.zackknightbomdiggy;

/**
 * A store of cached audio files, keyed by the source address that each file is downloaded from.
 */
public interface CacheStore {

    /**
     * Told of every state change of an item.
     */
    interface CacheListener {
        void onStateChanged(String argSourceAddress, CacheItem.DownloadState argNewState);
    }

    /** The item held for the address, or an empty one. */
    CacheItem getItem(String argSourceAddress);

    boolean hasItem(String argSourceAddress);

    /** True when the item's file is available. */
    boolean isCached(String argSourceAddress);

    /**
     * The directory in which generateFilePath makes its paths.
     */
    String getCacheDirectory();

    void setListener(CacheListener value);

    CacheItem.DownloadState getState(String argSourceAddress);

    String getFilePath(String argSourceAddress);

    /** A path beside the item's file. */
    String getTempFilePath(String argSourceAddress);

    /**
     * For an address without an item, AudioCacheMap ignores this call.
     */
    void setItemSize(String argSourceAddress, int argSize);

    /**
     * Sets the size, then sets the state as setState does, so the listener is told.
     */
    void setItemState(String argSourceAddress, int argSize, CacheItem.DownloadState argNewState);

    /** Creates the item for an address the store does not hold yet, and tells the listener. */
    void setState(String argSourceAddress, CacheItem.DownloadState argNewState);

    /** Creates the item for an address the store does not hold yet. */
    void setFilePath(String argSourceAddress, String argNewFilePath);

    void setAvailable(String argSourceAddress, boolean argAvailable);

    /** A new file path in the cache directory for the address. */
    String generateFilePath(String argSourceAddress);
}
