/*
 * Each intent is handled in turn on the IntentService worker thread. The named file's bytes go
 * into a pooled Parcel, AudioCacheMap.CREATOR rebuilds the map from it, and either LOADED or ERROR
 * is broadcast.
 */
package com.velsatix.zackknightbomdiggy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the map that AudioCacheSaver wrote to the app-private file FILENAME, off the main
 * thread. Broadcasts LOADED with the map in AUDIO_CACHE, or ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
        final Parcel parcel = Parcel.obtain();
        Intent reply;
        try {
            final byte[] bytes = Files.readAllBytes(getFileStreamPath(filename).toPath());
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it must go back to 0
            // before CREATOR reads the entry count.
            parcel.setDataPosition(0);
            reply = new Intent("com.velsatix.zackknightbomdiggy.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.velsatix.zackknightbomdiggy.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException e) {
            reply = new Intent("com.velsatix.zackknightbomdiggy.AudioCacheLoader.broadcast.ERROR");
        } finally {
            // The Parcel goes back to the pool on both the success and the failure path.
            parcel.recycle();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed in both LOADED and ERROR, so a receiver can match the answer to its
        // request.
        reply.putExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
