/*
 * Carries one playback update posted on the event bus by the music service: a status, the track
 * (null for NOT_INIT), the position and the playlist. Only the status and the track have getters.
 */
package com.syrenor.spn.music.service;

import com.syrenor.spn.music.AudioBean;

import java.util.List;

public class PlaybackEvent {

    public enum PlaybackStatus {
        NOT_INIT, PLAYING, PAUSED, STOP

    }

    private PlaybackStatus status;
    private AudioBean bean;
    private long position;
    private List<AudioBean> playlist;

    public PlaybackEvent(PlaybackStatus status, AudioBean bean, long currentDuration, List<AudioBean> playlist) {
        this.status = status;
        this.bean = bean;
        this.position = currentDuration;
        this.playlist = playlist;
    }

    public PlaybackStatus getStatus() {
        return status;
    }

    public AudioBean getBean() {
        return bean;
    }
}
