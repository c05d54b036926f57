package com.mivorio.dev516013.app667950;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for AudioService. When another app takes the focus, the
 * service pauses.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for lasting focus on the given stream type; true when it was granted.
     */
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every kind of loss is negative. The focus is gone already, so it is not abandoned.
        if (focusChange < 0) {
            service.pause(false);
        }
    }
}
