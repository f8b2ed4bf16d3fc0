/*
 * One MediaPlayer is made with the wrapper and reused. prepare resets it and starts an
 * asynchronous prepare, and wrapping listeners update the private PlayerState before passing each
 * event to the listeners given to the constructor. Every other call first asks canPerform, so a
 * refused call does nothing or returns 0.
 */
package com.velsatix.zackknightbomdiggy;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps one MediaPlayer and keeps track of its state, so that a call that MediaPlayer would refuse
 * in that state (and answer by going into its error state) is not made.
 */
class PlayerWrapper {

    /** The calls on the player that depend on its state. */
    enum Operation { START, PAUSE, SEEK_TO, GET_POSITION, GET_DURATION }

    private enum PlayerState { IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR }

    private final MediaPlayer player = new MediaPlayer();
    private PlayerState state = PlayerState.IDLE;

    PlayerWrapper(MediaPlayer.OnPreparedListener onPrepared, MediaPlayer.OnCompletionListener onCompletion) {
        player.setOnPreparedListener(mp -> {
            state = PlayerState.PREPARED;
            onPrepared.onPrepared(mp);
        });
        // After an error MediaPlayer calls the completion listener too (the error listener returns false).
        player.setOnErrorListener((mp, what, extra) -> {
            state = PlayerState.ERROR;
            return false;
        });
        player.setOnCompletionListener(mp -> {
            // ERROR is kept through the completion that follows it, so a failed player refuses
            // every call until prepare resets it.
            if (state != PlayerState.ERROR) {
                state = PlayerState.COMPLETED;
            }
            onCompletion.onCompletion(mp);
        });
    }

    boolean canPerform(Operation op) {
        // IDLE, PREPARING and ERROR refuse every call; for example, getDuration while PREPARING
        // returns 0 without asking MediaPlayer.
        switch (state) {
            case PREPARED:
                // a prepared player that has not started yet cannot be paused
                return op != Operation.PAUSE;
            case STARTED:
            case PAUSED:
            case COMPLETED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Drops the current sound and prepares the one at url in the background; the prepared listener
     * is told when it is ready.
     */
    void prepare(String url) throws IOException {
        player.reset();
        // reset brings MediaPlayer back to Idle from any state, Error included.
        state = PlayerState.IDLE;
        player.setDataSource(url);
        player.prepareAsync();
        // If setDataSource throws, the state stays IDLE, so every guarded call is refused.
        state = PlayerState.PREPARING;
    }

    void start() {
        if (canPerform(Operation.START)) {
            player.start();
            // Starting from COMPLETED plays the sound again from the beginning.
            state = PlayerState.STARTED;
        }
    }

    void pause() {
        if (canPerform(Operation.PAUSE)) {
            player.pause();
            state = PlayerState.PAUSED;
        }
    }

    void seekTo(int millis) {
        if (canPerform(Operation.SEEK_TO)) {
            // A seek does not change the state.
            player.seekTo(millis);
        }
    }

    int getCurrentPosition() {
        return canPerform(Operation.GET_POSITION) ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return canPerform(Operation.GET_DURATION) ? player.getDuration() : 0;
    }

    /** Frees the player; this wrapper cannot be used afterwards. */
    void release() {
        player.release();
    }
}
