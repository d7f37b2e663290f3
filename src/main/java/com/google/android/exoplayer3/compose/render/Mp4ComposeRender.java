/*
 * Exports a time window of the player's output to a file. prepareEncoder sizes the recorder from
 * the player's current video and audio formats, fits the values to the first AVC encoder's
 * capabilities, and starts a MovieEncoder. The encoder's callbacks drive the state:
 * onSurfaceCreated sets running, onPresentationTime and onVideoEnded stop once isRangeDone holds,
 * and onEncodeFinished releases and then either deletes the file on cancel or reports it. While
 * running, audio given to writeFrameData or writeFrame is timed against its first accepted sample
 * and copied into the shared AudioSampleBuffer until the window length is passed.
 */
package com.google.android.exoplayer3.compose.render;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer3.ComposePlayer;
import com.google.android.exoplayer3.media.encoder.AudioSampleBuffer;
import com.google.android.exoplayer3.media.encoder.EncodeException;
import com.google.android.exoplayer3.media.encoder.EncoderConfig;
import com.google.android.exoplayer3.media.encoder.FrameSink;
import com.google.android.exoplayer3.media.encoder.MovieEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Renders the composed output into an MP4 through a MovieEncoder, and feeds decoded audio for the
 * same window into the AudioSampleBuffer.
 */
public class Mp4ComposeRender extends ComposeRender implements FrameSink, MovieEncoder.Listener {
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    // 编码器
    private MovieEncoder movieEncoder = null;
    // 第一帧的时间戳
    private volatile long firstSampleTimeUs = -1;
    // 相对于第一帧的时间
    private volatile long relativeTimeUs = -1;
    // 是否把数据另存到audio.pcm
    private boolean saveAudio = false;

    /**
     * Created on the first saved audio write and then reused; audioOut is opened only if that file
     * did not yet exist, and otherwise nothing is written to it.
     */
    private File audioFile = null;
    private FileOutputStream audioOut = null;

    public Mp4ComposeRender() {
        Log.d(TAG, String.format("COMPOSE-DEBUG create mp4 compose render: %s", toString()));
    }

    /**
     * currentTime is not used; the call only stops an active session.
     */
    private void stopIfRunning(long currentTime) {
        if (!running) {
            return;
        }
        stopRecording();
    }

    /**
     * A null format from the player leaves that track's settings untouched and its flag false in
     * setInputFlags.
     */
    private void prepareEncoder() {
        boolean video = false;
        boolean audio = false;
        SimpleExoPlayer exoPlayer = (SimpleExoPlayer) player;
        Format videoFormat = exoPlayer.getVideoFormat();
        if (videoFormat != null) {
            int videoWidth = videoSource.getVideoWidth();    // 原始宽度
            int videoHeight = videoSource.getVideoHeight();  // 原始高度
            int targetHeight = 1080;
            // Sources taller than 1080 are scaled to 1080 high with the same aspect and an even
            // width, e.g. 3840x2160 has ratio 1.778 and gives 1920x1080, and 1440x1920 has ratio
            // 0.75 and gives 810x1080.
            if (videoHeight > targetHeight) {
                float ratio = videoWidth * 1.0f / videoHeight;
                videoWidth = Math.round(targetHeight * ratio);
                videoWidth -= videoWidth % 2;
                videoHeight = targetHeight;
            }
            recorder.setVideoWidth(videoWidth);
            recorder.setVideoHeight(videoHeight);
            // Frame rate and bitrate fall back to 30 and a height-based default when the format
            // leaves them zero or negative; configureEncoder may still change bitrate and size.
            recorder.setVideoFrameRate(videoFormat.frameRate > 0 ? (int)videoFormat.frameRate : 30);
            recorder.setVideoBitRate(videoFormat.bitrate > 0 ? videoFormat.bitrate :
                    defaultBitRate(recorder.getVideoHeight()));
            recorder.setIFrameInterval(1);
            video = true;
        }

        Format audioFormat = exoPlayer.getAudioFormat();
        if (audioFormat != null) {
            // Audio falls back to 2 channels, 500000 bit/s and 44100 Hz for fields that are zero
            // or negative.
            recorder.setChannelCount(audioFormat.channelCount > 0 ? audioFormat.channelCount : 2);
            recorder.setAudioBitRate(audioFormat.bitrate > 0 ?
                    audioFormat.bitrate : 500000);
            recorder.setAudioSampleRate(audioFormat.sampleRate > 0 ? audioFormat.sampleRate : 44100);
            audio = true;
        }
        recorder.setOutputFile(outputFile);
        recorder.setInputFlags(video, audio);
        recorder.setHighProfile(false);

        configureEncoder(recorder);

        // The encoder is built once and reused by later sessions until release drops it; this
        // object is its listener.
        if (movieEncoder == null) {
            movieEncoder = new MovieEncoder(recorder);
            movieEncoder.setListener(this);
        }
        if (videoSource != null) {
            videoSource.setComposeCallback(movieEncoder);
        }
    }

    @Override
    protected void startRecording() {
        if (running) {
            return;
        }

        // Resetting both markers makes audio timing and the first-frame check start over for the
        // new session.
        firstSampleTimeUs = -1;
        firstFrameTime = -1;
        prepareEncoder();
        if (movieEncoder != null) {
            // The window endTime - startTime is in milliseconds; the encoder gets it in microseconds.
            movieEncoder.start(firstFrameTime, (endTime - startTime) * 1000L);
        }
    }

    @Override
    protected void stopRecording() {
        if (!running || movieEncoder == null) {
            return;
        }

        // Cleared before stopping so repeated calls do nothing.
        running = false;

        if (videoSource != null) {
            videoSource.prepare();
        }

        movieEncoder.stopRecording();
        notifyState(false, false);
    }

    @Override
    protected void setRecording(boolean enable) {
        ((ComposePlayer) player).setFrameSink(enable ? this : null);
    }

    /**
     * mCancel stays set, so when encoding finishes the output file is deleted and release reports
     * onComplete instead of onStatus.
     */
    public void cancel() {
        mCancel = true;
        if (running) {
            stopIfRunning(-1);
        }
    }

    @Override
    public void release() {
        // Dropping movieEncoder makes the next prepareEncoder build a new one; onComplete is sent
        // only for a cancelled session.
        if (running) {
            cancel();
        }
        if (videoSource != null) {
            videoSource.prepare();
        }
        if (movieEncoder != null) {
            movieEncoder = null;
        }
        if (listener != null && mCancel){
            listener.onComplete();
        }
        running = false;
    }

    @Override
    public void onSurfaceCreated(Surface inputSurf) {
        Log.d(TAG, "COMPOSE-DEBUG onSurfaceCreated.");
        // Recording counts as running only once the input surface exists; audio arriving earlier
        // is dropped by the running checks.
        running = true;
        videoSource.setTimeRange(startTime, endTime);
        notifyState(true, true);
    }

    @Override
    public void onEncoderPrepared() {
        Log.d(TAG, "COMPOSE-DEBUG onSurfaceCreated.");
    }

    @Override
    public void onProgress(long renderingTime) {
        // renderingTime is divided by 1000 and compared with the window in milliseconds, capped at
        // 100, e.g. 2500000 over a 5000 ms window gives 2500/5000*100 = 50.
        int progress = Math.min(100, Math.round((renderingTime / 1000.0f) /
                (endTime - startTime) * 100));
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    @Override
    public void onEncodeFinished(String fileName) {
        // release runs first, so a cancelled session has already reported onComplete before its
        // file is deleted; otherwise the path goes to onStatus.
        release();
        if (mCancel) {
            File newFile = new File(fileName);
            if (newFile.exists()) {
                newFile.delete();
            }
        } else {
            if (listener != null) {
                listener.onStatus(fileName);
            }
        }
    }

    @Override
    public void onEncodeError(int error, String errorMsg) {
        // Error 0 only stops; any other code also cancels, so release deletes nothing but notifies
        // listener.
        stopRecording();
        if (error == 0) {
            Log.i(TAG, "errorMsg is null");
        } else {
            mCancel = true;
            release();
            Log.e(TAG, "errorMsg=" + errorMsg);

            if (listener != null) {
                errorMsg = "at onEncoderError: " + " " + errorMsg;
                listener.onError(new EncodeException(error, errorMsg));
            }
        }
    }

    @Override
    public void onEncoderWaitReady() {
        Log.d(TAG, "COMPOSE-DEBUG TEST onEncoderWaitReady,");
    }

    @Override
    public void onEncoderReady() {
        Log.d(TAG, "COMPOSE-DEBUG TEST onEncoderReady.");
    }

    /**
     * Stops only when isRangeDone holds, which with audio input also needs the window to be
     * filled.
     */
    @Override
    public void onVideoEnded() {
        if (isRangeDone()) {
            stopRecording();
        }
    }

    @Override
    public void onPresentationTime(long t) {
        // Only the first rendered frame of a session sets firstFrameTime; later frames just check whether to
        // stop.
        if (startTime >= 0 && running && firstFrameTime < 0) {
            Log.d(TAG, String.format("COMPOSE-DEBUG onProcessRenderFrame t", t));
            firstFrameTime = t;
        } else if (running && isRangeDone()) {
            Log.d(TAG, "COMPOSE-DEBUG onProcessRenderFrame call stop.");
            stopRecording();
        }
    }

    @Override
    public void onEglContextCreated(android.opengl.EGLContext eglContext) {
        // Stored on the recorder so an encoder built later gets it, and passed on to an encoder
        // that already exists.
        recorder.setEglContext(eglContext);
        if (movieEncoder != null) {
            movieEncoder.updateSharedContext(eglContext);
        }
    }

    /**
     * 收到音频的解码数据
     */
    @Override
    public boolean writeFrameData(byte[] data, int offset, int size, long presentationTimeUs, int what,
                     int arg1, int arg2) {
        // 实际的帧上依然会带一个绝对的时间戳
        relativeTimeUs = presentationTimeUs -
                (firstSampleTimeUs < 0 ? presentationTimeUs : firstSampleTimeUs);
        // relativeTimeUs is 0 until a first frame is accepted, e.g. first pts 2000000 then 2500000 gives
        // 500000.
        boolean ready = recorder.isUseAudioInput();
        // The length check is in milliseconds, e.g. with a 5000 ms window a sample at relative
        // 5001000 us is refused; relativeTimeUs is written before these checks, so refused samples
        // still move the time isRangeDone reads.
        if (!ready || data == null || !running || C.usToMs(relativeTimeUs) > endTime - startTime) {
            return false;
        }

        // Only the first accepted sample sets the base, and later samples are timed against it
        // until startRecording resets it.
        if (firstSampleTimeUs < 0) {
            firstSampleTimeUs = presentationTimeUs;
        }

        if (saveAudio) {
            saveAudioData(data, offset, size, presentationTimeUs);
        }
        AudioSampleBuffer.getInstance().write(data, offset, size);
        return true;
    }

    @Override
    public boolean writeFrame(ByteBuffer buffer, long presentationTimeUs, int size, int frameType,
                     int arg1) {
        // 实际的帧上依然会带一个绝对的时间戳
        relativeTimeUs = presentationTimeUs - (firstSampleTimeUs < 0 ? presentationTimeUs : firstSampleTimeUs);
        boolean ready = recorder.isUseAudioInput();
        // Same gates as writeFrameData, in microseconds against the window in milliseconds.
        if (!ready || buffer == null || !running || C.usToMs(relativeTimeUs) > endTime - startTime) {
            return false;
        }

        // 只接收不超过编码器当前时间戳的数据
        long oldPts = movieEncoder.getVideoPtsUs();
        // Audio may not run ahead of the encoded video: with the encoder's video pts at 1000000
        // us, a sample at relative 1020000 us is refused, and nothing is taken while that pts is
        // zero or below.
        if (relativeTimeUs > oldPts || oldPts <= 0) {
            return false;
        }

        if (firstSampleTimeUs < 0) {
            firstSampleTimeUs = presentationTimeUs;
        }

        // The remaining bytes are copied into a new array because AudioSampleBuffer and
        // saveAudioData take byte arrays.
        int bufferPosition = buffer.position();
        int bufferSize = buffer.remaining();
        byte[] encodeData = new byte[bufferSize];
        buffer.get(encodeData);

        // buffer的position也会移动，当前不能确定后面是否对其有用，但是先reset回原位置保持原状
        ((Buffer) buffer).position(bufferPosition);

        if (saveAudio) {
            saveAudioData(encodeData, 0, bufferSize, presentationTimeUs);
        }

        AudioSampleBuffer.getInstance().write(encodeData, 0, bufferSize);
        return true;
    }

    private boolean isRangeDone() {
        // && binds before ||: with the encoder ready, stop when isVideoEnded() holds and the window is
        // filled; otherwise stop as soon as isVideoEnded() holds.
        return recorder.isUseAudioInput() && movieEncoder.isVideoEnded() && C.usToMs(relativeTimeUs) >= endTime - startTime ||
                !recorder.isUseAudioInput() && movieEncoder.isVideoEnded();
    }

    /**
     * Appends raw bytes to audio.pcm in the app's external video directory; an exception is only
     * logged, and the caller still writes the sample to AudioSampleBuffer.
     */
    private void saveAudioData(byte[] data, int offset, int size, long presentationTimeUs) {
        try {
            long t = presentationTimeUs / 1000;
            if (audioFile == null) {
                audioFile = new File(mContext.getExternalFilesDir("video") + "/audio.pcm");
                if (!audioFile.exists()) {
                    audioFile.createNewFile();
                    audioOut = new FileOutputStream(audioFile);
                }
            }
            if (audioOut != null) {
                audioOut.write(data, offset, size);
            }
        } catch (Exception e) {
            Log.w(TAG, "save audio file Failed," + e.getMessage());
        }
    }

    /**
     * 设置编码配置
     */
    private void configureEncoder(EncoderConfig config) {
        if (config == null) {
            return;
        }

        MediaCodecInfo mediaCodecInfo = null;
        // Takes the first encoder in the regular list that lists AVC; if none does, the recorder
        // keeps the values prepareEncoder set.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfoArray = mediaCodecList.getCodecInfos();
        for (int i = 0; i < mediaCodecInfoArray.length; i++) {
            MediaCodecInfo mediaCodecInfo1 = mediaCodecInfoArray[i];
            if (mediaCodecInfo1.isEncoder()) {
                String[] supportedType = mediaCodecInfo1.getSupportedTypes();
                for (int m = 0; m < supportedType.length; m++) {
                    if (supportedType[m].equals((MediaFormat.MIMETYPE_VIDEO_AVC))) {
                        mediaCodecInfo = mediaCodecInfo1;
                        break;
                    }
                }
                if (mediaCodecInfo != null) {
                    break;
                }
            }
        }

        if (mediaCodecInfo == null) {
            return;
        }

        MediaCodecInfo.CodecCapabilities capabilities =
                mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (capabilities != null) {
            MediaCodecInfo.CodecProfileLevel[] levels =
                    capabilities.profileLevels.clone();
            // Sorts a copy so the highest-ranked profile comes first, then applies that entry's
            // profile and level.
            Arrays.sort(levels, (o1, o2) -> compareProfiles(o1, o2));
            if (levels.length > 0) {
                MediaCodecInfo.CodecProfileLevel profileLevel = levels[0];
                if (profileLevel != null) {
                    recorder.setProfile(profileLevel.profile);
                    recorder.setLevel(profileLevel.level);
                }
            }

            Range<Integer> bitrateRange = capabilities.getVideoCapabilities().getBitrateRange();
            // Clamps the bitrate into the encoder's range, e.g. 3000000 stays as it is in a range
            // of 64000 to 40000000, while 500000 rises to a lower bound of 1000000.
            int bitrate = Math.max(bitrateRange.getLower().intValue(),
                    Math.min(recorder.getVideoBitRate(), bitrateRange.getUpper().intValue()));
            recorder.setVideoBitRate(bitrate);

            //根据返回的结果调整已经编码的参数
            Range<Integer> heightRange = capabilities.getVideoCapabilities().getSupportedHeights();
            Range<Integer> widthRange = capabilities.getVideoCapabilities().getSupportedWidths();
            int videoWidth = recorder.getVideoWidth();
            int videoHeight = recorder.getVideoHeight();

            int minWidth = widthRange.getLower();
            int minHeight = heightRange.getLower();

            float videoRatio = videoWidth * 1.0f / videoHeight;
            float encodeRatio = minWidth * 1.0f / minHeight;
            // Only a size below the encoder's minimum is changed. It is scaled up with its aspect
            // so the limiting side meets the minimum, then both sides are made even. For example,
            // a minimum of 176x144 (ratio 1.22) with video 160x90 (ratio 1.78) gives width
            // 160*144/90 = 256, so 256x144. Video 90x160 instead gives height 160*176/90 = 312.9,
            // truncated to 312, so 176x312.
            if (videoWidth < widthRange.getLower() || videoHeight < heightRange.getLower()) {
                if (videoRatio >= encodeRatio) {
                    minWidth = (int)(videoWidth * (minHeight * 1.0f / videoHeight));
                } else {
                    minHeight = (int)(videoHeight * (minWidth * 1.0f / videoWidth));
                }
                if ((minWidth & 1) == 1) {
                    minWidth -= 1;
                }
                if ((minHeight & 1) == 1) {
                    minHeight -= 1;
                }
                recorder.setVideoWidth(minWidth);
                recorder.setVideoHeight(minHeight);
            }
        }
    }

    private static int compareProfiles(
            MediaCodecInfo.CodecProfileLevel a, MediaCodecInfo.CodecProfileLevel b) {
        // Compare in reverse order so the highest supported profile is returned first.
        return profileRank(b.profile) - profileRank(a.profile);
    }

    /**
     * Maps the constrained AVC profiles to their base profiles, whose constants are smaller, so
     * Constrained High ranks with High and Constrained Baseline with Baseline instead of above
     * them.
     */
    private static int profileRank(int profile) {
        if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline) {
            return MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        }
        if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh) {
            return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        }
        return profile;
    }

    /**
     * Picks a bitrate by height band, e.g. 1080 gives 3000000 and 400 gives 1500000.
     */
    private int defaultBitRate(int height) {
        if (height >= 720) {
            return 3000000;
        } else if (height >= 480) {
            return 2000000;
        } else if (height >= 360) {
            return 1500000;
        } else if (height >= 240) {
            return 1000000;
        } else {
            return 500000;
        }
    }
}
