/*
 * Exercises PlaylistManager's intent handling under Robolectric. Each test builds an action
 * intent, calls onHandleIntent directly, then checks the last broadcast sent and the status
 * PlaylistManager.getStatus reports. The static last playlist is shared between the service and
 * the tests: tests set it before SAVE or EXPAND and read it after LOAD. Saves land where
 * getFileStreamPath points, so a SAVE and a LOAD of the same name round-trip the playlist.
 */
package com.velsatix.zackknightbomdiggy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velsatix.zackknightbomdiggy.Playlist.PlaylistExpander;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.action.";
    private static final String BROADCAST = "com.velsatix.zackknightbomdiggy.Audio243467.PlaylistManager.broadcast.";
    /**
     * Extra keys use a prefix unlike the action and broadcast prefixes, so every extra name must
     * be built from EXTRA and not from ACTION.
     */
    private static final String EXTRA = "com.velsatix.zackknightbomdiggy.PlaylistManager.extra.";

    private Application app;
    private ServiceController<PlaylistManager> controller;
    private PlaylistManager service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate, so requests are fed through onHandleIntent by hand, apart
        // from CANCEL, which goes through the start command path.
        controller = Robolectric.buildService(PlaylistManager.class).create();
        service = controller.get();
        // The last playlist is static and would otherwise carry over from an earlier test; the
        // error test relies on it being null here.
        PlaylistManager.setLastPlaylist(null);
    }

    /**
     * Builds a one-track playlist through the expander; the values set here are what the
     * round-trip test expects back as "p1 Mix Evening 1 3".
     */
    private static Playlist playlist() {
        PlaylistExpander expander = new PlaylistExpander("p1", "Mix");
        expander.description = "Evening";
        expander.total = 1;
        expander.mode = 3;
        return expander.expand(new String[] {"a.mp3"}, new String[] {"A"},
                new String[] {"first"}, new String[] {"audio"}).getPlaylist();
    }

    /**
     * A null or empty filename is allowed so the error and cancel cases can be built with the same
     * helper.
     */
    private static Intent intent(String action, String filename) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the intent on the service and checks the last broadcast and the stored status. */
    private Intent handle(Intent intent, String broadcast, LoadStatus status) {
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The shadow keeps every broadcast sent since the test began, so only the last one belongs
        // to this call and earlier ones stay at lower indices.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BROADCAST + broadcast, last.getAction());
        assertEquals(status, PlaylistManager.getStatus(app));
        return last;
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() {
        PlaylistManager.setLastPlaylist(playlist());
        handle(intent("SAVE", "p.dat"), "PLAYLIST_SAVED", LoadStatus.SAVED);
        // Clearing the reference between save and load proves the loaded playlist was read from
        // the file and not left over in memory.
        PlaylistManager.setLastPlaylist(null);
        handle(intent("LOAD", "p.dat"), "PLAYLIST_LOADED", LoadStatus.FRESH);

        Playlist loaded = PlaylistManager.getLastPlaylist();
        assertEquals("p1 Mix Evening 1 3", loaded.id + " " + loaded.title + " "
                + loaded.description + " " + loaded.total + " " + loaded.mode);
        assertArrayEquals(new String[] {"a.mp3"}, loaded.files);
        assertArrayEquals(new String[] {"A"}, loaded.titles);
        assertArrayEquals(new String[] {"first"}, loaded.descriptions);
        assertArrayEquals(new String[] {"audio"}, loaded.trackTypes);
    }

    @Test
    public void expandFromAppArraysThenSave() {
        PlaylistManager.setLastPlaylist(playlist());
        // One intent both expands from the app's string arrays and saves the result, so it
        // produces two broadcasts: expanded, then saved.
        Intent expand = intent("EXPAND", "e.dat")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(expand, "PLAYLIST_SAVED", LoadStatus.SAVED);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Saved is last, so the expanded broadcast sits just before it.
        Intent expanded = sent.get(sent.size() - 2);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("p1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));

        handle(intent("LOAD", "e.dat"), "PLAYLIST_LOADED", LoadStatus.FRESH);
        Playlist loaded = PlaylistManager.getLastPlaylist();
        // The description kept from the earlier playlist while the files come from the resource
        // arrays shows that expanding replaces the track arrays but keeps the playlist fields.
        assertEquals("Evening", loaded.description);
        assertArrayEquals(new String[] {"track_1.mp3", "track_2.mp3"}, loaded.files);
        assertEquals("Second track", loaded.descriptions[1]);

        // Arrays of unequal length leave the playlist unexpanded.
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes);
        // The same intent is reused, so only the track types array differs; the expected status is
        // an expanding error, not a saving one.
        handle(expand, "ERROR", LoadStatus.ERROR_EXPANDING);
    }

    @Test
    public void loadOfStaleOrMissingFileIsNotLoaded() {
        PlaylistManager.setLastPlaylist(playlist());
        handle(intent("SAVE", "old.dat"), "PLAYLIST_SAVED", LoadStatus.SAVED);
        // Backdates the saved file by 2 × 86,400,000 ms, two days, so that LOAD treats it as
        // stale.
        app.getFileStreamPath("old.dat").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        // The status also travels in the broadcast's STATUS extra as the enum's name.
        Intent stale = handle(intent("LOAD", "old.dat"), "PLAYLIST_NOT_LOADED", LoadStatus.STALE);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A file that was never saved is reported as NOT_FOUND through the same not-loaded
        // broadcast, not as an error.
        Intent missing = handle(intent("LOAD", "none.dat"), "PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistAndLoadWithoutFilenameReportErrors() {
        // setUp left no last playlist, so SAVE has nothing to write and reports ERROR_SAVING.
        Intent save = handle(intent("SAVE", "p.dat"), "ERROR", LoadStatus.ERROR_SAVING);
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
        Intent load = handle(intent("LOAD", ""), "ERROR", LoadStatus.ERROR_LOADING);
        assertEquals("ERROR_LOADING", load.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelMarksTheNextLoadAndExpandCancelled() {
        // The test expects this one CANCEL to mark both the next LOAD and the next EXPAND as
        // cancelled.
        controller.withIntent(new Intent(ACTION + "CANCEL")).startCommand(0, 1);
        // p.dat was never saved in this test, yet the status is CANCELLED_LOADING rather than
        // NOT_FOUND, so the cancel is seen before any file lookup.
        handle(intent("LOAD", "p.dat"), "ERROR", LoadStatus.CANCELLED_LOADING);

        PlaylistManager.setLastPlaylist(playlist());
        int before = shadowOf(app).getBroadcastIntents().size();
        Intent expand = handle(intent("EXPAND", null), "ERROR", LoadStatus.CANCELLED_EXPANDING);
        assertEquals("p1", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Exactly one broadcast is sent, so a cancelled expand neither broadcasts an expanded
        // playlist nor tries to save.
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
    }
}
