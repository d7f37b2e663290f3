/*
 * Mutable holder of video, audio and output settings for one encoding session, read by the
 * encoders when they configure their codecs. AudioEncoder takes the channel count, sample rate and
 * audio bit rate from it for its AAC format.
 */
package com.google.android.exoplayer3.media.encoder;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.util.UUID;

public class EncoderConfig {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Stays null until setOutputFile is called.
     */
    private String outputFile;

    private UUID sessionId;
    private boolean useSurfaceInput;
    private boolean useAudioInput;

    private int videoFrameRate;
    private int videoBitRate;
    private int iFrameInterval;
    private int videoWidth;
    private int videoHeight;
    private boolean highProfile;
    private int profile;
    private int level;
    private EGLContext eglContext;

    private int channelCount;
    private int audioSampleRate;
    private int audioBitRate;


    /**
     * Defaults are 25 fps, a video bit rate of 20000 (20 * 1000), an I-frame interval of 1,
     * 1280x720, high profile off, profile and level -1, 44100 Hz stereo at 64000 bit/s, and
     * EGL14.EGL_NO_CONTEXT for no shared context. Both input flags stay false until setInputFlags
     * is called.
     */
    public EncoderConfig() {
        // A fresh random UUID for each instance; no setter changes it.
        this.sessionId = UUID.randomUUID();
        this.videoFrameRate = 25;
        this.videoBitRate = 20 * 1000;
        this.iFrameInterval = 1;
        this.videoWidth = 1280;
        this.videoHeight = 720;
        this.highProfile = false;
        this.profile = -1;
        this.level = -1;
        this.audioSampleRate = 44100;
        // The channel count also sets the divisor in AudioEncoder's timestamps: 2 channels of
        // 16-bit PCM means 4 bytes per frame.
        this.channelCount = 2;
        this.audioBitRate = 64 * 1000;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    /**
     * These Boolean getters box the primitive fields, so they never return null.
     */
    public Boolean isHighProfile() {
        return highProfile;
    }

    public int getProfile() {
        return profile;
    }

    public int getLevel() {
        return level;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public Boolean isUseSurfaceInput() {
        return useSurfaceInput;
    }

    public Boolean isUseAudioInput() {
        return useAudioInput;
    }

    public EGLContext getEglContext() {
        return eglContext;
    }


    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * Sets both input flags in one call.
     */
    public void setInputFlags(boolean useSurfaceInput, boolean useAudioInput) {
        this.useSurfaceInput = useSurfaceInput;
        this.useAudioInput = useAudioInput;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    /**
     * highProfile must not be null, because it is unboxed into the primitive field and a null
     * throws NullPointerException.
     */
    public void setHighProfile(Boolean highProfile) {
        this.highProfile = highProfile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }
}
