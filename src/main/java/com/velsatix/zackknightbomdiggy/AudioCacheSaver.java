/*
 * Each intent is handled in turn on the IntentService worker thread. The map taken from the intent
 * is flattened into a pooled Parcel, and the marshalled bytes are written to the named file.
 */
package com.velsatix.zackknightbomdiggy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME, off the main thread, as the bytes
 * of its parcel (the form AudioCacheLoader reads back). Broadcasts SAVED, or ERROR when the file
 * cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.velsatix.zackknightbomdiggy.extra.AUDIO_CACHE");
        final Parcel parcel = Parcel.obtain();
        String result = "SAVED";
        try {
            map.writeToParcel(parcel, 0);
            // With no options Files.write creates the file or truncates an existing one, so the
            // previous save is replaced as a whole.
            Files.write(getFileStreamPath(filename).toPath(), parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        // The action ends in SAVED or ERROR; FILENAME goes with both so a receiver can match it to
        // its request.
        final Intent reply = new Intent("com.velsatix.zackknightbomdiggy.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
