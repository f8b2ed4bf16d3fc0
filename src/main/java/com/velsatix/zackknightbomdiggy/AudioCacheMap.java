/*
 * Holds one CacheItem per source address in a HashMap. For an unknown address the getters fall
 * back to a throwaway empty item. setState, setItemState and setFilePath create the item on
 * demand, while setItemSize and setAvailable change only items that already exist. Only setState,
 * also when called through setItemState, tells the listener. writeToParcel and CREATOR write and
 * read the same sequence of fields, and that sequence is also the byte format AudioCacheSaver
 * keeps on disk and AudioCacheLoader reads back.
 */
package com.velsatix.zackknightbomdiggy;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore that holds the items in memory by source address. It is Parcelable, so the
 * whole map travels in intents to AudioCacheSaver and back from AudioCacheLoader; the listener
 * does not travel.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One shared instance rather than a new map per use, so anything set on it is seen by every
     * holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Reads exactly the count that writeToParcel wrote first; a count of 0 gives an empty
            // map.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                // The key comes first and the fields follow in the order writeToParcel wrote them;
                // the item can go into the map before it is filled because the map holds the same
                // object.
                map.items.put(in.readString(), item);
                item.size = in.readInt();
                // valueOf throws IllegalArgumentException for a name that is not a DownloadState
                // constant.
                item.state = CacheItem.DownloadState.valueOf(in.readString());
                item.filePath = in.readString();
                item.available = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    @Override
    public CacheItem getItem(final String argSourceAddress) {
        final CacheItem item = items.get(argSourceAddress);
        // The empty item is not stored, so setting fields on it changes nothing in the map and
        // hasItem stays false.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(final String argSourceAddress) {
        return items.containsKey(argSourceAddress);
    }

    @Override
    public boolean isCached(final String argSourceAddress) {
        return getItem(argSourceAddress).available;
    }

    /**
     * A folder of the app on external storage. It needs no Context, because AudioCacheService
     * builds the map in its constructor.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.velsatix.zackknightbomdiggy").getPath();
    }

    @Override
    public void setListener(final CacheListener value) {
        listener = value;
    }

    @Override
    public CacheItem.DownloadState getState(final String argSourceAddress) {
        return getItem(argSourceAddress).state;
    }

    @Override
    public String getFilePath(final String argSourceAddress) {
        return getItem(argSourceAddress).filePath;
    }

    @Override
    public String getTempFilePath(final String argSourceAddress) {
        // Example: a file path /cache/abc gives /cache/abc.tmp.
        return getFilePath(argSourceAddress) + ".tmp";
    }

    @Override
    public void setItemSize(final String argSourceAddress, final int argSize) {
        // Unlike setState and setFilePath, this ignores an unknown address, as setAvailable does.
        final CacheItem item = items.get(argSourceAddress);
        if (item != null) {
            item.size = argSize;
        }
    }

    @Override
    public void setItemState(final String argSourceAddress, final int argSize, final CacheItem.DownloadState argNewState) {
        // The size is set before setState runs, so it is already in place when the listener is
        // told.
        items.computeIfAbsent(argSourceAddress, address -> new CacheItem()).size = argSize;
        setState(argSourceAddress, argNewState);
    }

    @Override
    public void setState(final String argSourceAddress, final CacheItem.DownloadState argNewState) {
        items.computeIfAbsent(argSourceAddress, address -> new CacheItem()).state = argNewState;
        // A map made by CREATOR has no listener until setListener is called.
        if (listener != null) {
            listener.onStateChanged(argSourceAddress, argNewState);
        }
    }

    @Override
    public void setFilePath(final String argSourceAddress, final String argNewFilePath) {
        items.computeIfAbsent(argSourceAddress, address -> new CacheItem()).filePath = argNewFilePath;
    }

    @Override
    public void setAvailable(final String argSourceAddress, final boolean argAvailable) {
        final CacheItem item = items.get(argSourceAddress);
        if (item != null) {
            item.available = argAvailable;
        }
    }

    /**
     * A random name, so that a new download never writes over the file of an earlier one.
     */
    @Override
    public String generateFilePath(final String argSourceAddress) {
        return new File(getCacheDirectory(), UUID.randomUUID().toString()).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.size);
            out.writeString(item.state.name());
            out.writeString(item.filePath);
            out.writeInt(item.available ? 1 : 0);
        }
    }
}
