/*
 * Combines a video file and an audio file into one MP4 in two ways. muxAudioVideo copies samples
 * from track 0 of each file into a MediaMuxer, writing every video sample first and then every
 * audio sample, and returns whether it got to the end. exportFile instead parses both files with
 * mp4parser, appends the audio's first track to the video movie, and streams the built container
 * through BufferedChannel. BufferedChannel collects writes in a large in-memory buffer and passes
 * them to the file stream when the buffer would overflow and on close.
 */
package com.syrenor.spn.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaUtils {
    private static String TAG = "MediaUtils";

    // Estimates the frame duration from the smallest gap between three consecutive sample times.
    private static long getFrameDuration(MediaExtractor extractor, ByteBuffer inputBuffer) {
        extractor.readSampleData(inputBuffer, 0);
        // When the first sample's flags equal 1 that sample is skipped, so the three timestamps
        // come from the samples after it.
        if (extractor.getSampleFlags() == 1) {
            extractor.advance();
        }
        List<Long> timeArray = new ArrayList<>();
        extractor.readSampleData(inputBuffer, 0);
        timeArray.add(extractor.getSampleTime());
        extractor.advance();
        extractor.readSampleData(inputBuffer, 0);
        timeArray.add(extractor.getSampleTime());
        extractor.advance();
        extractor.readSampleData(inputBuffer, 0);
        timeArray.add(extractor.getSampleTime());
        // Sorting measures the gaps between neighbouring times even if samples arrive out of
        // presentation order. For example, 0, 66666 and 33333 sort to 0, 33333 and 66666, giving
        // gaps of 33333 each and a duration of 33333.
        Collections.sort(timeArray);
        Log.d(TAG, String.format("MediaUtils pts1:%d, pts2:%d, pts3:%d", timeArray.get(0), timeArray.get(1), timeArray.get(2)));
        long diff1 = Math.abs(timeArray.get(1) - timeArray.get(0));
        long diff2 = Math.abs(timeArray.get(2) - timeArray.get(1));
        long duration = Math.min(diff1, diff2);
        // Rewinds the extractor, so the caller's copy loop starts again from the first sample.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        return duration;
    }

    public static boolean muxAudioVideo(String videoPath, String audioPath, String outputPath) {
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        try {
            Log.d(TAG, "Video path " + videoPath);
            Log.d(TAG, "Audio Path " + audioPath);
            Log.d(TAG, "Output Path " + outputPath);

            //Create MediaExtractor for video and audio
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoPath);

            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioPath);

            // The muxer is created before any track is added, because addTrack is only allowed
            // before start.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            //Get the video format
            videoExtractor.selectTrack(0);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
            int videoTrack = muxer.addTrack(videoFormat);//Add video track

            //Get the audio format
            audioExtractor.selectTrack(0);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
            int audioTrack = muxer.addTrack(audioFormat);//Add audio track

            Log.d(TAG, "Video Format " + videoFormat.toString());
            Log.d(TAG, "Audio Format " + audioFormat.toString());

            boolean sawEOS = false;
            // The buffers are sized from KEY_MAX_INPUT_SIZE. If that key is missing, getInteger
            // throws and the generic handler below returns false.
            int sampleSize = videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            int audioSample = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            ByteBuffer videoBuf = ByteBuffer.allocate(sampleSize);
            ByteBuffer audioBuf = ByteBuffer.allocate(audioSample);
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            muxer.start();

            // Must run after seekTo and start. It consumes samples and then rewinds to the
            // beginning.
            long videoSampleTime = getFrameDuration(videoExtractor, videoBuf);

            //Write video data
            while (!sawEOS) {
                videoBufferInfo.offset = 0;
                videoBufferInfo.size = videoExtractor.readSampleData(videoBuf, 0);

                // A negative size from readSampleData marks the end of the stream and ends the
                // loop.
                if (videoBufferInfo.size < 0) {
                    sawEOS = true;
                    videoBufferInfo.size = 0;

                } else {
                    // Video timestamps are rebuilt by adding one frame duration per sample instead
                    // of using the extractor's times. BufferInfo starts at 0, so with a duration
                    // of 33333 the samples get 33333, 66666, and so on.
                    videoBufferInfo.presentationTimeUs += videoSampleTime;
                    videoBufferInfo.flags = videoExtractor.getSampleFlags();
                    muxer.writeSampleData(videoTrack, videoBuf, videoBufferInfo);
                    videoExtractor.advance();
                }
            }

            sawEOS = false;

            //Write audio data
            while (!sawEOS) {
                audioBufferInfo.offset = 0;
                audioBufferInfo.size = audioExtractor.readSampleData(audioBuf, 0);

                if (audioBufferInfo.size < 0) {
                    sawEOS = true;
                    audioBufferInfo.size = 0;
                } else {
                    // Audio keeps the extractor's own timestamps.
                    audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
                    muxer.writeSampleData(audioTrack, audioBuf, audioBufferInfo);
                    audioExtractor.advance();
                }
            }

            //MediaMuxer stop and release
            muxer.stop();
            muxer.release();
            videoExtractor.release();
            audioExtractor.release();
            Log.d(TAG, "Output: " + outputPath);
            return true;

        } catch (IOException e) {
            Log.d(TAG, "Mixer Error 1 " + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, "Mixer Error 2 " + e.getMessage());
        }
        // Releases whatever was created before the failure. A runtime exception from the muxer's
        // release is logged instead of escaping.
        if (videoExtractor != null) {
            videoExtractor.release();
        }
        if (audioExtractor != null) {
            audioExtractor.release();
        }
        if (muxer != null) {
            try {
                muxer.release();
            } catch (RuntimeException e) {
                Log.d(TAG, "Mixer release error " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Appends the audio file's first track to the video movie through mp4parser and
     * writes the result to exportPath. Returns false on the handled failures.
     */
    public static boolean exportFile(String videoFilePath, String audioFilePath, String exportPath) {
        Movie videoFile;

        try {
            videoFile = MovieCreator.build(videoFilePath);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Movie audioFile;

        try {
            audioFile = MovieCreator.build(audioFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException np) {
            np.printStackTrace();
            return false;
        }

        // Add the first track of the audio file to the video movie
        videoFile.addTrack((Track) audioFile.getTracks().get(0));

        DefaultMp4Builder b = new DefaultMp4Builder();
        // Builds the whole output container in memory from the video movie and the added audio
        // track.
        Container c = b.build(videoFile);

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(exportPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        BufferedChannel bufferedChannel = new MediaUtils.BufferedChannel(fos);
        try {
            c.writeContainer(bufferedChannel);
            // Closing the channel flushes the bytes still held in its buffer; without this, up to
            // the last 10,000,000 bytes would never reach the file.
            bufferedChannel.close();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // The finally block closes the stream on the failure path as well.
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Write channel that copies each incoming buffer into a fixed 10,000,000-byte array, which is
     * written to the stream when the next buffer does not fit and again on close.
     */
    private static class BufferedChannel implements WritableByteChannel {
        private final OutputStream outputStream;
        private final byte[] buffer = new byte[10000000];
        private final ByteBuffer byteBuffer;
        private boolean open = true;

        private BufferedChannel(OutputStream outputStream) {
            super();
            this.outputStream = outputStream;
            byteBuffer = ByteBuffer.wrap(buffer);
            Log.e("Audio Video", "13");
        }

        @Override
        public int write(ByteBuffer bb) {

            int remaining = bb.remaining();
            // For example, with 9,999,000 bytes held and 2,000 arriving, the 9,999,000 bytes are
            // flushed, the buffer is cleared, and the 2,000 bytes are copied in. A single write of
            // more than 10,000,000 bytes still does not fit after the flush and throws
            // BufferOverflowException.
            if (remaining > byteBuffer.remaining()) {
                Log.e("Size ok ", "song size is ok");
                flushBuffer();
                ((Buffer) byteBuffer).clear();
                if (remaining > byteBuffer.remaining()) {
                    Log.e("Size ok ", "song size is not okssss ok");
                    throw new BufferOverflowException();
                }
            }
            byteBuffer.put(bb);
            // Returns the full count, because every remaining byte of the source was copied.
            return remaining;
        }

        @Override
        public boolean isOpen() {
            // Reports the flag that close sets to false.
            return open;
        }

        @Override
        public void close() {
            flushBuffer();
            open = false;
        }

        /**
         * Writes bytes 0 up to the current position. IOException is wrapped in RuntimeException
         * because write and close here declare no checked exceptions.
         */
        private void flushBuffer() {
            try {
                outputStream.write(buffer, 0, byteBuffer.position());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
