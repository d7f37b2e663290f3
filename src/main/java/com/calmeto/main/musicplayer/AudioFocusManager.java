package com.calmeto.main.musicplayer;

import android.content.Context;
import android.media.AudioManager;

import us.zaltemex.common.a.BaseApplication;

/**
 * Process-wide holder of audio focus. It turns focus changes into calls on a single play/stop
 * toggle callback.
 */
public class AudioFocusManager {

    private static AudioFocusManager instance;
    private static AudioManager audioManager;
    private boolean pausedByFocusLoss;
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> onFocusChange(focusChange);
    private PlayOrStopCallback playOrStopCallback;

    /**
     * The AudioManager is fetched once, from the application context, when the first instance is
     * created.
     */
    public static AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
            audioManager = (AudioManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return instance;
    }

    public void setFocusRequested(boolean requested) {
        // Does nothing until getInstance has fetched the AudioManager.
        if (audioManager == null) return;
        if (requested) {
            // A request made to play again starts a new hold: no GAIN follows a granted request,
            // so a pause left by an earlier loss is cleared here, and the next loss pauses again.
            pausedByFocusLoss = false;
            audioManager.requestAudioFocus(focusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

    /**
     * The callback toggles playback, so the pausedByFocusLoss flag keeps a focus regain from
     * starting playback that a focus loss did not pause.
     */
    private void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false;
                    if (playOrStopCallback != null) {
                        playOrStopCallback.playOrStop();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Loss of audio focus
                // Pause playback
                if (pausedByFocusLoss) break;
                pausedByFocusLoss = true;
                // Every kind of loss, including a duckable one, pauses through the same toggle.
                if (playOrStopCallback != null) {
                    playOrStopCallback.playOrStop();
                }
                break;
        }
    }

    public void setPlayOrStopCallback(PlayOrStopCallback playOrStopCallback) {
        this.playOrStopCallback = playOrStopCallback;
    }

    interface PlayOrStopCallback {
        void playOrStop();
    }

}
