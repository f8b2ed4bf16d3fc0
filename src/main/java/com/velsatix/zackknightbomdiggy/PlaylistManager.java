/*
 * Runs playlist LOAD, EXPAND and SAVE jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. LOAD reads a file into a Playlist and stores it
 * in the static last playlist. EXPAND and SAVE work only on that stored playlist, so it must be
 * set first. Each step writes a LoadStatus to a field and to shared preferences, where the static
 * helpers such as getStatus read it from any component. CANCEL is handled on the main thread in
 * onStartCommand: it sets flags and the state of the current file or expander, and the worker
 * checks them after each step.
 */
package com.velsatix.zackknightbomdiggy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.velsatix.zackknightbomdiggy.Playlist.PlaylistExpander;
import com.velsatix.zackknightbomdiggy.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that performs background operations on Playlists:
 * loading them from files,
 * expanding their content, and
 * saving them to internal storage.
 */
public class PlaylistManager extends IntentService {
    /**
     * onHandleIntent compares the action with equals against these exact strings, so an intent
     * with any other action, or with none, does nothing and sends no broadcast.
     */
    private static final String ACTION_SAVE =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.action.CANCEL";
    /**
     * Keys of the request extras read in onHandleIntent; FILENAME is also reused as the key under
     * which outgoing broadcasts carry the file name.
     */
    private static final String EXTRA_FILENAME =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * PLAYLIST_ID is put on EXPANDED and error broadcasts, and STATUS carries a LoadStatus name on
     * NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.STATUS";
    /**
     * Each broadcast is sent with CATEGORY_DEFAULT and no explicit component, so any receiver
     * whose filter matches the action gets it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the preferences file and the key in it; the stored value is always a LoadStatus name
     * written by setStatus.
     */
    public static final String PREFERENCE_FILE_KEY =
            "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager";
    public static final String PREFERENCE_STATUS_KEY =
            "STATUS";

    /**
     * Static, so it outlives a single service instance while the process lives. EXPAND and SAVE
     * only act on this playlist, so a LOAD or a setLastPlaylist call must come first.
     */
    private static Playlist lastPlaylist = null;

    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Set only by a CANCEL in onStartCommand and cleared nowhere in this class, so it stays true
     * until this instance is destroyed, which stopSelf requests.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError and the NOT_LOADED broadcast; it
     * starts at UNKNOWN for each new instance, while the preference value survives across
     * instances.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced by each EXPAND; LOAD also checks it, so an expander left cancelled by an earlier
     * EXPAND on the same instance makes a later LOAD report CANCELLED_LOADING.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Starts this service and intializes it.
     */
    @Override
    public void onCreate() {
        // The super call must stay: IntentService starts its worker thread and its handler in
        // onCreate.
        super.onCreate();
    }

    /**
     * Handles a CANCEL action right away, before the queued work:
     * marks this service as cancelled, cancels running file I/O and
     * expansion, and stops the service.
     *
     * @param intent Intent sent to this service
     * @param flags start flags
     * @param startId unique identifier for this start command
     * @return value indicating what to do if Android kills this service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time on its worker thread, so a CANCEL only
        // reaches onHandleIntent after the current job ends. It is acted on here, on the main
        // thread, so that it can stop work that is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Either field may be null if no job has run yet on this instance, so each is
                // checked before use.
                if (playlistFile != null) {
                    // Cancel file I/O.
                    playlistFile.state = PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Cancel expansion.
                    playlistExpander.cancel();
                }
                // stopSelf with no start id leads to onDestroy, where IntentService quits its
                // worker looper, so intents still queued behind the running job are dropped rather
                // than run.
                stopSelf();
            }
        }
        // Passing the intent on queues CANCEL as well. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cleans up resources used by this service.
     */
    @Override
    public void onDestroy() {
        // While the service is saving, the file state is left as it is so that a write in progress
        // is not marked cancelled.
        if (status != LoadStatus.SAVING) {
            // Only a file still LOADING or SAVING is changed, so a file that already ended keeps
            // its SAVED or FAILED state.
            if (playlistFile != null &&
                (playlistFile.state == PlaylistFile.FileState.LOADING ||
                 playlistFile.state == PlaylistFile.FileState.SAVING)) {
                // Cancel file I/O.
                playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }
        }
        // A finished expander is left as it is, so its outcome is not turned into a cancellation
        // after the fact.
        if (playlistExpander != null &&
            (playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING ||
             playlistExpander.state == PlaylistExpander.ExpanderState.PENDING)) {
            // Cancel expansion.
            playlistExpander.cancel();
        }
        // The worker looper is stopped here, but a job already inside onHandleIntent keeps running
        // until it returns; that is why the cancelled states are set before this call.
        super.onDestroy();
    }

    /**
     * Creates the service with a named worker thread.
     */
    public PlaylistManager() {
        // The name is used for the worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * Gets the status of this service.
     *
     * @param who container with <code>PREFERENCE_FILE_KEY</code> key.
     * @return status of this service
     */
    static LoadStatus getStatus(ContextWrapper who) {
        // UNKNOWN is returned when the preferences are unavailable or the key was never written,
        // for example before any job has run.
        LoadStatus result = LoadStatus.UNKNOWN;
        // Any Activity or Service can be passed; they all open the same app-wide preferences file,
        // so the result reflects the last setStatus made by any instance of this service.
        SharedPreferences preferences = who.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that is not a LoadStatus name.
            // Stored values come only from setStatus, so renaming or removing an enum constant
            // breaks status values that are already saved.
            result = LoadStatus.valueOf(preferences.getString(PREFERENCE_STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Tells whether this service is expanding a <code>Playlist</code>.
     *  @param who container with <code>PREFERENCE_FILE_KEY</code> key.
     * @return true if this service is expanding
     */
    static boolean isExpanding(ContextWrapper who) {
        // Only EXPANDING counts; a LOADING or SAVING status returns false.
        return (getStatus(who) == LoadStatus.EXPANDING);
    }

    /**
     * Tells whether this service is loading a <code>Playlist</code>.
     *  @param who container with <code>PREFERENCE_FILE_KEY</code> key.
     * @return true if this service is loading or expanding
     */
    static boolean isLoading(ContextWrapper who) {
        LoadStatus current = getStatus(who);
        // Result states such as FRESH, STALE or NOT_FOUND return false, so this reports only work
        // that has not finished.
        return (current == LoadStatus.LOADING ||
                current == LoadStatus.EXPANDING);
    }

    /**
     * Tells whether this service is saving a <code>Playlist</code>.
     *  @param who container with <code>PREFERENCE_FILE_KEY</code> key.
     * @return true if this service is saving or expanding
     */
    static boolean isSaving(ContextWrapper who) {
        LoadStatus current = getStatus(who);
        // EXPANDING also counts as saving, because an EXPAND may save when it finishes.
        return (current == LoadStatus.SAVING ||
                current == LoadStatus.EXPANDING);
    }

    /**
     * Gets the last <code>Playlist</code> that was loaded, saved, or manipulated in-memory by this service.
     *
     * @return <code>Playlist</code> that was loaded or saved.
     */
    static Playlist getLastPlaylist() {
        // Null until a LOAD succeeds or setLastPlaylist is called, and null again after
        // setLastPlaylist(null).
        return lastPlaylist;
    }

    /**
     * Sets the last <code>Playlist</code> that was loaded, saved, or manipulated in-memory by this service.
     *
     * @param playlist target <code>Playlist</code>
     */
    static void setLastPlaylist(Playlist playlist) {
        // The value set here is what every later EXPAND and SAVE works on, which lets a caller
        // save a playlist built in memory without loading it first.
        lastPlaylist = playlist;
    }

    /**
     * Handles commands queued to this service.
     *
     * The <code>Intent</code> action can be one of:
     *  LOAD: reads a <code>Playlist</code> from the file named in the FILENAME extra,
     *  EXPAND: fills in the last <code>Playlist</code> from resource arrays
     *   1. FILES
     *   2. TITLES
     *   3. DESCRIPTIONS
     *   4. TRACK_TYPES
     *   and optionally saves it afterwards,
     *  SAVE: writes the last <code>Playlist</code> to the file named in the FILENAME extra, and
     *  CANCEL: handled in <code>onStartCommand</code>.
     *
     * @param intent Intent sent to this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without any status change or broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                String filename;
                long maxAgeInMilliseconds;

                // LOADING is recorded before the extras are read, so even an empty filename passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null filename is broadcast without a FILENAME extra, because broadcastError
                // omits null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist records its own result status (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING); the branches below may replace it.
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // The check runs after the load has ended, so a playlist read in full is still
                    // thrown away and a FRESH status is overwritten with CANCELLED_LOADING.
                    if (cancelled || 
                            ((playlistFile != null) &&
                             playlistFile.isCancelled()) ||
                            ((playlistExpander != null) &&
                             playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        // The filename is known to be non-empty here, so this error broadcast
                        // carries the FILENAME extra.
                        broadcastError(filename, null);
                    } else {
                        // The LOADED broadcast carries no STATUS extra; the status at this point
                        // is FRESH.
                        if (playlist != null) {
                            // Playlist loaded.
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The last playlist is set before the broadcast so that receivers
                            // calling getLastPlaylist get the new playlist.
                            setLastPlaylist(playlist);
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast_intent);
                        } else {
                            // Playlist not loaded.
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist. It stays LOADING if the file ended FAILED without
                            // throwing.
                            broadcast_intent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast_intent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stays null when getResources returns null, which leads to ERROR_EXPANDING below.
                Playlist expanded_playlist = null;
                Playlist playlist = null;

                setStatus(LoadStatus.EXPANDING);

                // Only the id, title and four header fields of this playlist are handed to the
                // expander, and the last playlist is replaced only on success, so after a failure
                // or cancel it is still this source playlist.
                playlist = getLastPlaylist();
                if (playlist != null) {
                    // The id is captured here so that the error broadcasts below carry the id of
                    // the source playlist.
                    String playlist_id = playlist.id;
                    int files_id, titles_id, descriptions_id, track_types_id;
                    // Each of the four resource ids defaults to 0, so all four extras must be set.
                    // A 0 id passed to getStringArray makes Android throw
                    // Resources.NotFoundException.
                    files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so the save is still attempted.
                    // savePlaylist then rejects the null filename and broadcasts ERROR_SAVING.
                    boolean save_after_expanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // True only if a CANCEL arrived before this job started its expansion.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Reported once: the outcome checks below would report it again.
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can
                            // cancel the expansion while it runs.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                            String[] files, titles, descriptions, track_types;

                            files = resources.getStringArray(files_id);
                            titles = resources.getStringArray(titles_id);
                            descriptions = resources.getStringArray(descriptions_id);
                            track_types = resources.getStringArray(track_types_id);
                            // The volatile field is read once into a local so that the calls below
                            // all use the same object.
                            PlaylistExpander expander = playlistExpander;
                            // These header fields are copied from the source playlist;
                            // expand fills in only the tracks from the resource arrays.
                            expander.total = playlist.total;
                            expander.mode = playlist.mode;
                            expander.description = playlist.description;
                            expander.flag = playlist.flag;
                            // A null result from getPlaylist leaves expanded_playlist null and
                            // ends in ERROR_EXPANDING.
                            expanded_playlist = expander
                                    .expand(files, titles, descriptions, track_types)
                                    .getPlaylist();
                        }
                    }
                    // Cancellation is tested before success, so an expansion that was cancelled
                    // but still returned a playlist is reported as cancelled, not expanded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (expanded_playlist != null) {
                        // Playlist expanded.
                        setStatus(LoadStatus.EXPANDED);
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The last playlist is set before broadcasting, as in LOAD.
                        setLastPlaylist(expanded_playlist);
                        // The EXPANDED broadcast carries the id of the new playlist and no
                        // filename, even when a save follows.
                        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                        sendBroadcast(broadcast_intent);
                        if (save_after_expanding) {
                            // Saving follows the EXPANDED broadcast, so status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        // Playlist not expanded.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // With no last playlist there is neither id nor filename to report, so the
                    // error carries only STATUS.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                Playlist playlist;
                String filename;

                // SAVING is written here and again inside savePlaylist; each write is a
                // synchronous commit.
                setStatus(LoadStatus.SAVING);
                playlist = getLastPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no last playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Updates the status of this service in persistent memory.
     *
     * @param new_status status to record in persistent memory
     */
    private void setStatus(LoadStatus new_status) {
        // The field is set before the preferences are touched, so broadcastError reports the new
        // status even when the preferences or editor are unavailable.
        status = new_status;
        // The same file and key that getStatus reads, so other components see each step of a job
        // as it happens.
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS_KEY, new_status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value. It blocks the calling thread, which here is the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status, and the filename
     * and playlist id where they are known.
     *
     * @param filename filename of the target playlist, that needs processing
     * @param playlist_id id of the target playlist, that needs processing
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(
                BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers set the status before calling this
        // method.
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        // getStringExtra returns null for an omitted extra, so receivers get null for a filename
        // or id that was not known.
        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcast_intent);
    }

    /**
     * Loads a file from the local file system, and includes it's <code>Playlist</code>.
     *
     * @param filename of the file to load
     * @param max_age_milliseconds maximum age of the file in ms
     * @return Playlist the contents of that file, or null if it is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;
        // A new file object per load replaces the field, so a CANCEL sent during this load targets
        // this file rather than one from an earlier job.
        playlistFile = new PlaylistFile();
        try {
            // The time is taken before loading, so the time spent reading does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // In both cases status stays LOADING; for a cancel, onHandleIntent then records
            // CANCELLED_LOADING.
            if (playlistFile.isCancelled() ||
                (playlistFile.state == PlaylistFile.FileState.FAILED)) {
                playlist = null;
            } else {
                long age = now - playlistFile.lastModified;
                // A zero or negative limit turns off the age check. A negative age, meaning
                // the file is dated after now, counts as stale. Example: with the default
                // limit of 86400000 ms, a file written 2 hours ago has an age of 7200000 and
                // loads as FRESH.
                if (max_age_milliseconds > 0 && (age < 0 || age > max_age_milliseconds)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    // A Playlist is built only for a file within the age limit, so FRESH always
                    // comes with a non-null result.
                    playlist = new Playlist(playlistFile, this, (byte) 0);
                    setStatus(LoadStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first; a
            // missing file is reported as NOT_FOUND, without a stack trace, instead of
            // ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves playlist content to local internal file system (<code>Context</code>
     * specific internal storage).
     *
     * @param playlist content to save to storage
     * @param filename name of the file to save the content to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write entirely, and status goes
        // straight to ERROR_SAVING.
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // This replaces the field, so a CANCEL sent during the save targets this file.
            playlistFile = new PlaylistFile(playlist);
            try {
                PlaylistFile file = playlistFile;
                DataOutputStream output = null;
                file.state = PlaylistFile.FileState.SAVING;
                try {
                    // openFileOutput with MODE_PRIVATE creates the file in the app's internal
                    // files directory, or truncates it if present, so an earlier playlist saved
                    // under the same name is replaced.
                    output = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(
                                            filename,
                                            MODE_PRIVATE)));
                    file.write(output);
                    file.state = PlaylistFile.FileState.SAVED;
                } catch (IOException e) {
                    file.state = PlaylistFile.FileState.FAILED;
                    // The exception is rethrown so that the outer catch reports ERROR_SAVING.
                    // The finally block still runs first and closes the file without replacing
                    // this exception.
                    throw e;
                } finally {
                    if (output != null) {
                        // After a successful write, an IOException from flush or close also
                        // reaches the outer catch. In that case the save is reported as an
                        // error even though the file state says SAVED.
                        try {
                            try {
                                output.flush();
                            } finally {
                                output.close();
                            }
                        } catch (IOException e) {
                            // When the write itself failed, a flush or close error is dropped here
                            // so it does not replace the write's exception, which is already
                            // propagating.
                            if (file.state != PlaylistFile.FileState.FAILED) {
                                throw e;
                            }
                        }
                    }
                }
                // Reached only when the write, flush and close all completed without an
                // IOException.
                setStatus(LoadStatus.SAVED);

                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(
                        BROADCAST_PLAYLIST_SAVED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast_intent);
                // This return skips the error path below, which is reached only for a null
                // playlist, a null or empty filename, or an IOException.
                return;
            } catch (IOException e) {
                // After the trace is printed, control falls through to the shared error path
                // below.
                e.printStackTrace();
            }
        }
        // The filename may be null here, in which case the error broadcast has no FILENAME extra.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
