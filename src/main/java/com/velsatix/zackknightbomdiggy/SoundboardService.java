/*
 * A playback service built on AudioService that supplies soundboard-specific action strings and
 * routes each start command to the matching playback method. Its lifecycle hooks are empty, so
 * progress, source and completion callbacks change nothing here. A play request that arrives while
 * already playing seeks back to zero first, so the clip restarts. Once the player is prepared it
 * marks the state Playing, updates the notification text and starts playback. Binding hands out a
 * LocalBinder around this instance.
 */
package com.velsatix.zackknightbomdiggy;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * These strings are matched exactly in onStartCommand; an intent must carry one of them to
     * reach its handler.
     */
    @Override
    public final String getPlayAction() {
        return "com.velsatix.zackknightbomdiggy.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.velsatix.zackknightbomdiggy.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.velsatix.zackknightbomdiggy.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.velsatix.zackknightbomdiggy.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.velsatix.zackknightbomdiggy.soundboard.action.REWIND";
    }


    /**
     * These hooks are empty and final, so the AudioService callbacks do nothing here and no
     * subclass can change that.
     */
    @Override
    protected final void onPlayStarted() {

    }

    @Override
    protected final void onPlaybackResumed() {

    }

    @Override
    protected final void onPlayStopped() {

    }

    @Override
    protected final void onPlayCompleted() {

    }

    @Override
    protected final void onSourceChanged(String newSrc) {

    }

    @Override
    protected final void updateProgress(String pos, long dur) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    final void syncPlayState() {
        // Focus is requested only when it isn't already held and a helper exists; a refused
        // request leaves focusState as it was.
        if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.FOCUSED;
        }
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(State.Playing);
        // The notification shows the current title followed by the playing label in parentheses.
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        configureAndStartPlayer();
    }

    @Override
    final void startPlayback(Intent i) {
        // when already playing, restart from the beginning
        if (state == State.Playing && player != null && player.canPerform(PlayerWrapper.Operation.SEEK_TO)) {
            // The canPerform check avoids calling seekTo while the player is in a state that can't
            // seek.
            player.seekTo(0);
        }
        super.startPlayback(i);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A null intent is ignored and only the return value applies.
        if (i != null) {
            String action = i.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(i);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();

            } else if (getStopAction().equals(action)) {

                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.velsatix.zackknightbomdiggy.soundboard.action.URL".equals(action)) {
                playUrl(i);
            } else if ("com.velsatix.zackknightbomdiggy.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.velsatix.zackknightbomdiggy.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(i);
            }
        }
        // START_NOT_STICKY means a service killed by the system is not recreated until another
        // start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getQueueMode() {
        return 2;
    }
}
