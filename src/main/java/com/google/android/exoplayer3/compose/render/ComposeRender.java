/*
 * Base class for exporting a time range of a player through a VideoEncoder. initialize stores the
 * collaborators, pauses and mutes the player, and switches the encoder to compose mode.
 * setOutputFile then triggers the subclass's startRecording. notifyState moves player control onto
 * the handler's thread, where the player seeks, plays or pauses, and receives an EncodeResult.
 */
package com.google.android.exoplayer3.compose.render;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer3.ComposePlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer3.media.ExportMode;
import com.google.android.exoplayer3.media.encoder.EglContextCallback;
import com.google.android.exoplayer3.media.encoder.EncodeResult;
import com.google.android.exoplayer3.media.encoder.EncoderCallback;
import com.google.android.exoplayer3.media.encoder.EncoderConfig;
import com.google.android.exoplayer3.media.encoder.VideoEncoder;

public abstract class ComposeRender implements EglContextCallback {

    protected VideoEncoder videoSource = null;
    protected EncoderConfig recorder;
    protected Player player = null;
    protected EncoderCallback listener = null;
    protected long startTime;
    protected long endTime;
    protected boolean running = false;
    protected String outputFile;
    protected boolean mCancel = false;
    protected Handler handler;
    protected Context mContext;
    /**
     * Presentation time of the first frame in microseconds, or -1 before any frame. Progress is
     * measured from it.
     */
    protected volatile long firstFrameTime = -1;

    public void initialize(VideoEncoder videoSource, Player player, long startTime, long endTime,
                           Handler handler, Context c) {
        this.videoSource = videoSource;
        this.player = player;
        this.startTime = startTime;
        this.endTime = endTime;
        this.handler = handler;
        this.mContext = c;
        // Both input flags are enabled on every new config before subclasses add their own
        // settings.
        recorder = new EncoderConfig();
        if (recorder != null) {
            recorder.setInputFlags(true, true);
        }
        if (player != null) {
            player.setPlayWhenReady(false);
            player.setVolume(0);
            if (videoSource != null) {
                videoSource.setExportMode(ExportMode.COMPOSE);
            }
        }
    }

    public void setProgressListener(EncoderCallback listener) {
        this.listener = listener;
    }

    protected abstract void startRecording();

    protected abstract void stopRecording();

    public void setOutputFile(String file) {
        this.outputFile = file;
        // Setting the output file starts recording right away, so initialize must have run first.
        startRecording();
    }

    public abstract void release();

    public boolean isRunning() {
        return running;
    }

    protected abstract void setRecording(boolean isRecording);

    protected void notifyState(boolean record, boolean seek) {
        if (handler != null) {
            // The arguments are swapped on purpose to match applyState's order. Posting makes the
            // player calls run on the handler's thread, and nothing happens without a handler.
            handler.post(() -> applyState(seek, record));
        }
    }

    private void applyState(boolean seek, boolean record) {
        if (player != null) {
            if (seek) {
                // Seeks to startTime, which is in milliseconds like the player's seekTo.
                player.seekTo(startTime);
            }
            setRecording(record);
            player.setPlayWhenReady(record);
            ComposePlayer listener = (ComposePlayer) player;
            if (listener != null) {
                listener.setEncodeResult(new EncodeResult(record, videoSource.getSurface()));
            }
        }
    }
}
