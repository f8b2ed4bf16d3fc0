/*
 * Sounds wait in an ArrayDeque whose head is the current sound. prepareCurrent loads the head into
 * one reused PlayerWrapper. onCompletion then either ends playback or polls the head and prepares
 * the next sound. The state field records Stopped, Preparing, Playing or Paused, and it decides
 * what startPlayback, pause and playIfPaused do. syncPlayState is called before each prepare or
 * resume, while stop releases any player, hands focus back, cancels the notification and stops the
 * service.
 */
package com.velsatix.zackknightbomdiggy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Base of the app's playback services: plays a queue of sounds through a MediaPlayer, holds audio
 * focus while it plays and shows the current sound in a notification. A subclass names the actions,
 * turns its commands into the calls below and hears of playback events through the hooks.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static final String EXTRA_URL = "com.velsatix.zackknightbomdiggy.extra.URL";
    static final String EXTRA_TITLE = "com.velsatix.zackknightbomdiggy.extra.TITLE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = "AudioService";

    enum State { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    /** A queued sound. */
    private static final class Sound {
        final String url;
        final String title;

        Sound(String url, String title) {
            this.url = url;
            this.title = title;
        }
    }

    protected State state = State.Stopped;
    protected FocusState focusState = FocusState.NO_FOCUS;
    protected AudioFocusHelper focusHelper;
    /** The player of the current sound; null while stopped. */
    protected PlayerWrapper player;
    /** The queued sounds; the first one is the current sound. */
    private final ArrayDeque<Sound> queue = new ArrayDeque<>();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onPlayStarted();

    protected abstract void onPlaybackResumed();

    protected abstract void onPlayStopped();

    protected abstract void onPlayCompleted();

    protected abstract void onSourceChanged(String newSrc);

    /** Told where a paused sound stands: pos as m:ss, dur in milliseconds. */
    protected abstract void updateProgress(String pos, long dur);

    /** Called before playback starts, to take audio focus. */
    abstract void syncPlayState();

    /** 1: playback stops when a sound completes; otherwise it goes on with the next queued sound. */
    abstract int getPlaybackMode();

    /** 2: a new sound replaces the queued ones; otherwise it is added at the end of the queue. */
    abstract int getQueueMode();

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
    }

    void setState(State state) {
        this.state = state;
    }

    /** Shows text in the service's ongoing notification. */
    void setNotificationText(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing, so repeating it on every call is
        // harmless; the fixed NOTIFICATION_ID makes each call replace the previous notification.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        manager.notify(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .build());
    }

    String getCurrentTitle() {
        // The queue must not be empty here, because peek returns null on an empty queue.
        return queue.peek().title;
    }

    /** Starts the prepared player. */
    void configureAndStartPlayer() {
        // PlayerWrapper.start does nothing unless the player is prepared, started, paused or
        // completed.
        player.start();
        onPlayStarted();
    }

    /** Resumes a paused sound, or starts the current one when stopped. */
    void startPlayback(Intent i) {
        syncPlayState();
        // In Preparing or Playing, and in Stopped with an empty queue, only syncPlayState runs.
        if (state == State.Paused) {
            player.start();
            setState(State.Playing);
            onPlaybackResumed();
        } else if (state == State.Stopped && !queue.isEmpty()) {
            prepareCurrent();
        }
    }

    /** Pauses a playing sound; giveUpFocus also hands audio focus back. */
    void pause(boolean giveUpFocus) {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            // Example: 125400 ms becomes 125 s, shown as 2:05.
            int pos = player.getCurrentPosition() / 1000;
            updateProgress(String.format(Locale.ROOT, "%d:%02d", pos / 60, pos % 60), player.getDuration());
        }
        if (giveUpFocus) {
            abandonFocus();
        }
    }

    /** Goes on with the next queued sound, or stops when there is none. */
    void skip() {
        // poll on an empty queue returns null and changes nothing.
        queue.poll();
        if (queue.isEmpty()) {
            stop();
        } else {
            syncPlayState();
            prepareCurrent();
        }
    }

    /** Ends playback (the queue is kept) and the service. */
    void stop() {
        if (player != null) {
            // Nulling the player makes the next prepareCurrent build a new PlayerWrapper, since a
            // released one cannot be reused.
            player.release();
            player = null;
        }
        abandonFocus();
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        setState(State.Stopped);
        onPlayStopped();
        stopSelf();
    }

    void rewind() {
        // While the player is preparing or has failed, PlayerWrapper ignores the seek.
        if (player != null) {
            player.seekTo(0);
        }
    }

    /**
     * Queues the sound at the intent's EXTRA_URL, titled by EXTRA_TITLE (by its address when there
     * is none), and plays it when it is the current one.
     */
    void playUrl(Intent i) {
        String url = i.getStringExtra(EXTRA_URL);
        String title = i.getStringExtra(EXTRA_TITLE);
        // With queue mode 2 the queue is emptied first, so the new sound is always alone and is
        // prepared at once; PlayerWrapper.prepare resets whatever was playing.
        if (getQueueMode() == 2) {
            queue.clear();
        }
        queue.add(new Sound(url, title != null ? title : url));
        // Otherwise only a sound added to an empty queue starts. Later sounds wait for skip or
        // completion, and so do sounds added to a queue that stop kept.
        if (queue.size() == 1) {
            syncPlayState();
            prepareCurrent();
        }
    }

    /** Pauses only while playing, and keeps audio focus. */
    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent i) {
        // A Stopped service stays stopped; only a paused sound is resumed.
        if (state == State.Paused) {
            startPlayback(i);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // This is also reached after a player error, since PlayerWrapper passes completion on in
        // that case, so a failed sound stops playback or is skipped just like a finished one.
        onPlayCompleted();
        if (getPlaybackMode() == 1) {
            stop();
        } else {
            skip();
        }
    }

    private void abandonFocus() {
        focusHelper.abandonFocus();
        // Abandoning focus does not call the focus listener, so focusState is reset here.
        focusState = FocusState.NO_FOCUS;
    }

    /** Prepares the current sound in the background; onPrepared starts it. */
    private void prepareCurrent() {
        if (player == null) {
            player = new PlayerWrapper(this, this);
        }
        String url = queue.peek().url;
        try {
            // setDataSource throws IOException for an address it cannot open; playback then stops
            // as a whole and the sound stays at the head of the queue.
            player.prepare(url);
        } catch (IOException e) {
            Log.w(TAG, "Cannot play " + url, e);
            stop();
            return;
        }
        // Preparing is set only after prepareAsync was accepted.
        setState(State.Preparing);
        onSourceChanged(url);
    }
}
