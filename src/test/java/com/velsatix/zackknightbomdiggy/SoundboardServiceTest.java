/*
 * Drives SoundboardService through onStartCommand with action intents, then checks the shadow
 * MediaPlayer's state, the service's focusState and the notification it posts. setUp registers
 * media info for two local URLs so that the shadow player can prepare them, and keeps hold of each
 * newly created shadow player so that assertions always see the latest one. Every send idles the
 * main looper, so that preparation and callbacks the service queued run before the assertions.
 */
package com.velsatix.zackknightbomdiggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.velsatix.zackknightbomdiggy.soundboard.action.";
    /**
     * The shadow player never fetches these addresses; it only looks up the media info that setUp
     * registered for them.
     */
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    private SoundboardService service;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay, which is why
        // idling 5000 ms plays a sound to completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // a call that MediaPlayer refuses in its state fails the test
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
            // Reassigned on every creation, so it always holds the most recently created shadow
            // player.
            player = shadow;
        });
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private void send(Intent i) {
        // Calls onStartCommand directly with start id 1; the idle that follows runs only tasks
        // already due, without moving the clock.
        service.onStartCommand(i, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Advancing the simulated clock also advances a started shadow player's position, so
        // idle(1000) after starting leaves it at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void playUrl(String url, String title) {
        send(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, url)
                .putExtra(AudioService.EXTRA_TITLE, title));
    }

    private List<Notification> notifications() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void urlPlaysTheSoundAndShowsItsTitle() {
        playUrl(A, "Bom Diggy");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        assertEquals("Bom Diggy (Playing)", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // a new sound replaces the playing one; without a title it is named by its address
        playUrl(B, null);
        assertEquals(DataSource.toDataSource(B), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Still one notification, so a new sound updates the existing notification rather than
        // posting a second one.
        assertEquals(1, notifications().size());
        assertEquals(B + " (Playing)", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // onBind returns a LocalBinder whose getService hands back this same service instance.
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void pausePlayRewindAndRestart() {
        playUrl(A, "A");
        idle(1000);
        send("PAUSE");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // Unlike PAUSE_IF_PLAYING, a plain PAUSE gives up audio focus, and PLAY has to request it
        // again.
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        send("PLAY");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Resumes from where it paused: 1000 ms played, then paused, so no further time was
        // counted.
        assertEquals(1000, player.getCurrentPositionRaw());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);

        send("REWIND");
        assertEquals(0, player.getCurrentPositionRaw());
        idle(1000);
        send("PLAY");
        // The position is still 0 after a further second, so REWIND leaves the player not running
        // until PLAY.
        assertEquals(0, player.getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void conditionalActionsActOnlyInTheirState() {
        playUrl(A, "A");
        idle(1000);
        send("PLAY_IF_PAUSED");
        // Already playing, so this does nothing; the position stays at 1000 because idle(0) does
        // not advance the clock.
        assertEquals(1000, player.getCurrentPositionRaw());
        send("PAUSE_IF_PLAYING");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // The conditional pause keeps focus, which distinguishes it from PAUSE.
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        send("PLAY_IF_PAUSED");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void stopSkipAndCompletionStopTheService() {
        // null stands for letting the sound end by itself, which happens after the 5000 ms
        // duration registered in setUp.
        for (String end : new String[] {"STOP", "SKIP", null}) {
            // Rerunning setUp gives each pass a fresh service and shadow player.
            setUp();
            playUrl(A, "A");
            if (end != null) {
                send(end);
            } else {
                idle(5000);
            }
            // The ending in use is the assertion message, so a failure names the path that broke.
            assertTrue(end, shadowOf(service).isStoppedBySelf());
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
            assertEquals(0, notifications().size());
            assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        }
    }

    @Test
    public void rewindWhilePreparingIsNotPassedOnAndRefusedFocusIsAskedAgain() {
        AudioManager audio = service.getSystemService(AudioManager.class);
        // Makes the next focus request fail, so the sound starts without focus.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.onStartCommand(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, A), 0, 1);
        // Both commands arrive before the looper runs, so REWIND reaches the player while it is
        // still preparing; with ASSERT set, passing the seek on would fail the test.
        service.onStartCommand(new Intent(ACTION + "REWIND"), 0, 2);
        idle(0);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("PLAY");
        // After a refusal, PLAY asks for focus again instead of staying without it.
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
    }
}
