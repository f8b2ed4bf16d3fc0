/*
 * Keeps the AudioFocusRequest from the last requestFocus call, because abandonAudioFocusRequest
 * needs that same object. Focus changes only set the service's focusState field; the helper never
 * pauses or resumes playback itself.
 */
package com.velsatix.zackknightbomdiggy;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus for an AudioService and gives it back. When the system takes
 * focus away, the service's focusState says so, and the service asks again before it next plays.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    private AudioFocusRequest request;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = service.getSystemService(AudioManager.class);
    }

    /** Asks for lasting focus to play on the given stream (an AudioManager.STREAM_ value); true when granted. */
    boolean requestFocus(int streamType) {
        // A new request is built on every call; the field keeps the latest one, which abandonFocus
        // hands back.
        request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                .setOnAudioFocusChangeListener(this)
                .build();
        // Any other answer, such as AUDIOFOCUS_REQUEST_FAILED, gives false.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        if (request != null) {
            audioManager.abandonAudioFocusRequest(request);
            // Clearing the field makes a second abandonFocus call do nothing.
            request = null;
        }
    }

    /**
     * Example: AUDIOFOCUS_LOSS_TRANSIENT is negative, so a short loss sets NO_FOCUS just as a
     * lasting one does.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // gains are positive, losses negative
        service.focusState = focusChange > 0 ? AudioService.FocusState.FOCUSED : AudioService.FocusState.NO_FOCUS;
    }
}
