/*
 * Playlists are built in two ways: PlaylistFile.load reads one from a private file that
 * PlaylistFile.write wrote, and PlaylistExpander.expand puts one together from a header and
 * arrays. Both builders keep a volatile state that another thread can set to CANCELLED, and a
 * cancel leaves them without a new playlist. The package constructor copies a loaded playlist's
 * fields and adds a flag. The four track arrays are shared by reference, not copied, so a change
 * to one playlist's arrays shows in the other.
 */
package com.velsatix.zackknightbomdiggy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A playlist: a header and its tracks. Track i is made of files[i], titles[i], descriptions[i]
 * and trackTypes[i].
 */
public class Playlist {
    String id;
    String title;
    String description;
    int total;
    int mode;
    /**
     * PlaylistFile does not store this, so a loaded playlist gets it from the constructor.
     */
    byte flag;
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    /**
     * Makes an empty playlist, for PlaylistFile and PlaylistExpander to fill in.
     */
    private Playlist() {
    }

    /**
     * Makes a playlist from what a file read.
     *
     * @param file file that was loaded
     * @param context context the playlist was loaded in (not needed to build it)
     * @param flag flag of the new playlist (the file does not hold one)
     */
    Playlist(PlaylistFile file, Context context, byte flag) {
        // Needs a load that reached LOADED; otherwise file.playlist is the one given to the
        // PlaylistFile constructor, or null for the no-argument one.
        Playlist read = file.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        total = read.total;
        mode = read.mode;
        files = read.files;
        titles = read.titles;
        descriptions = read.descriptions;
        trackTypes = read.trackTypes;
        this.flag = flag;
    }

    /**
     * A playlist stored in an app-private file: the header without its flag, then the number of
     * tracks and each track.
     */
    static class PlaylistFile {
        /**
         * load sets LOADING, LOADED and FAILED; write sets none of them.
         */
        enum FileState { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /** Volatile because another thread may set it to CANCELLED to stop a load. */
        volatile FileState state;
        /** The file's time, in ms since the epoch, read by load. */
        long lastModified;
        /** The playlist to write, or the one that load read. */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads a playlist that write wrote. A cancel stops it between tracks and leaves no
         * playlist.
         *
         * @param context context whose private files hold the playlist
         * @param filename name of the file
         * @throws IOException when the file is missing (FileNotFoundException) or cannot be read
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            try (DataInputStream input = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                // This is read after the file was opened, so a missing file has already thrown
                // FileNotFoundException.
                lastModified = context.getFileStreamPath(filename).lastModified();
                Playlist read = new Playlist();
                read.id = input.readUTF();
                read.title = input.readUTF();
                read.description = input.readUTF();
                read.total = input.readInt();
                read.mode = input.readInt();
                // The stored count sizes all four arrays; a file with 0 tracks gives four empty
                // arrays and skips the loop.
                int count = input.readInt();
                read.files = new String[count];
                read.titles = new String[count];
                read.descriptions = new String[count];
                read.trackTypes = new String[count];
                // The cancel is checked before each track. For example, a cancel that comes while
                // track 3 of 10 is read lets that track finish and stops there, and the partly
                // filled arrays are dropped.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    read.files[i] = input.readUTF();
                    read.titles[i] = input.readUTF();
                    read.descriptions[i] = input.readUTF();
                    read.trackTypes[i] = input.readUTF();
                }
                // On cancel the state stays CANCELLED and playlist keeps its earlier value.
                if (!isCancelled()) {
                    playlist = read;
                    state = FileState.LOADED;
                }
            } catch (IOException e) {
                // FAILED replaces even a CANCELLED state, and the exception still reaches the
                // caller.
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor. The caller keeps the state and closes
         * the stream.
         *
         * @param output stream to the file
         * @throws IOException when writing fails
         */
        void write(DataOutputStream output) throws IOException {
            // Written in the same order that load reads. writeUTF throws UTFDataFormatException,
            // an IOException, for a string longer than 65535 bytes once encoded.
            output.writeUTF(playlist.id);
            output.writeUTF(playlist.title);
            output.writeUTF(playlist.description);
            output.writeInt(playlist.total);
            output.writeInt(playlist.mode);
            // The count comes from files alone; the other three arrays must be at least as long,
            // which expand ensures by refusing arrays of different lengths.
            output.writeInt(playlist.files.length);
            for (int i = 0; i < playlist.files.length; i++) {
                output.writeUTF(playlist.files[i]);
                output.writeUTF(playlist.titles[i]);
                output.writeUTF(playlist.descriptions[i]);
                output.writeUTF(playlist.trackTypes[i]);
            }
        }
    }

    /**
     * Builds a new playlist from a header and four arrays holding one entry per track.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * These are read only when expand runs, so they must be set before it.
         */
        String description;
        int total;
        int mode;
        byte flag;
        /** Volatile because the service reads it on another thread than the one expanding. */
        volatile ExpanderState state = ExpanderState.PENDING;
        private final String id;
        private final String title;
        private Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // cancel and expand share the lock, so a cancel is never overwritten by DONE: one that
        // comes first stops the expansion, one that comes during it waits and then marks it.
        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * Not synchronized, because a volatile read of one field is enough.
         */
        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Builds the playlist, unless this expander was cancelled or the arrays differ in length.
         *
         * @return this expander
         */
        synchronized PlaylistExpander expand(String[] files, String[] titles,
                                             String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander does any work; a second call, or one after cancel, returns
            // this unchanged.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
                if (titles.length == files.length && descriptions.length == files.length &&
                    trackTypes.length == files.length) {
                    playlist = new Playlist();
                    playlist.id = id;
                    playlist.title = title;
                    playlist.description = description;
                    playlist.total = total;
                    playlist.mode = mode;
                    playlist.flag = flag;
                    playlist.files = files;
                    playlist.titles = titles;
                    playlist.descriptions = descriptions;
                    playlist.trackTypes = trackTypes;
                }
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * @return the expanded playlist, or null when the expansion did not finish
         */
        Playlist getPlaylist() {
            return playlist;
        }
    }
}
