/*
 * Lets several encoders share one MPEG-4 MediaMuxer. Tracks are added until their count reaches
 * the expected count, and at that point the muxer starts; samples written before then are dropped
 * with a warning. release must be called once per added track, and the last of those calls stops
 * and releases the muxer, while abort closes it at once. Adding, writing, release and abort all
 * lock on the MediaMuxer itself.
 */
package com.google.android.exoplayer3.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaMuxer wrapper
 */
public class MuxerWrapper {

    protected final String TAG = this.getClass().getSimpleName();

    private MediaMuxer mMuxer;
    /**
     * Volatile so that state set under the lock is seen by unlocked reads such as the check at the
     * top of addTrack.
     */
    private volatile boolean mIsStarted;
    private volatile int mNumTracks;
    /**
     * With the default of 1, a single addTrack starts the muxer unless setExpectedTrackCount
     * raised the count first.
     */
    private int mExpectedNumTracks = 1;
    private volatile int releaseCount;


    /**
     * On IOException the error is logged and an IllegalStateException is thrown.
     */
    public MuxerWrapper(String path) {
        try {
            this.mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e(TAG, "error in create MediaMuxer:" + e);
            throw new IllegalStateException("error in create MediaMuxer", e);
        }
    }

    /**
     * Must be set before any addTrack call. For example, with 2 the first addTrack only registers
     * its track and the second starts the muxer. A count that has already been passed is never
     * matched, so the muxer does not start.
     */
    public void setExpectedTrackCount(int count) {
        mExpectedNumTracks = count;
    }

    public int addTrack(MediaFormat format) {
        Log.i(TAG, String.format("ALEX-DEBUG ==> mNumTracks:%d, mExpectedNumTracks:%d", mNumTracks, mExpectedNumTracks));
        // Checked before locking: once the muxer has started, no track can be added. An example is
        // a second encoder when the expected count is 1.
        if (mIsStarted) {
            throw new IllegalStateException();
        }
        int trackIndex = -1;
        synchronized (mMuxer) {
            trackIndex = mMuxer.addTrack(format);
            if (++mNumTracks == mExpectedNumTracks) {
                mMuxer.start();
                mIsStarted = true;
                Log.i(TAG, "ALEX-DEBUG ==> addTrack");
            }
        }

        return trackIndex;
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        synchronized (mMuxer) {
            if(isStarted()) {
                mMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
            } else {
                Log.w(TAG, "COMPOSE-DEBUG ==> writeSampleData，muxer is not start.");
            }
        }
    }

    /**
     * Returns true only on the call whose count equals the number of added tracks. With 2 tracks,
     * the first call returns false, the second stops and releases the muxer, and later calls
     * return false. With no track added, the count never matches.
     */
    public boolean release() {
        synchronized (mMuxer) {
            releaseCount++;
            if (releaseCount == mNumTracks) {
                Log.d(TAG, "COMPOSE-DEBUG muxer release begin.");
                mMuxer.stop();
                Log.d(TAG, "COMPOSE-DEBUG muxer release processing.");
                mMuxer.release();
                Log.d(TAG, "COMPOSE-DEBUG muxer release end.");
                return true;
            }
            return false;
        }
    }

    /**
     * Closes the file whatever the release count, for a session that failed.
     */
    public void abort() {
        synchronized (mMuxer) {
            try {
                // Only a started muxer is stopped, since MediaMuxer.stop throws otherwise. A
                // failed stop is logged so that release still runs.
                if (mIsStarted) {
                    mMuxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "COMPOSE-DEBUG muxer stop failed:" + e);
            }
            // Once it is marked unstarted, later writeSampleData calls drop their samples with a
            // warning.
            mIsStarted = false;
            mMuxer.release();
        }
    }

}
