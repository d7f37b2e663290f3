/*
 * Exercises MediaMergeService in-process over Messenger. After the remote-state key is set, the
 * service is created and its binder is wrapped. A connect message (what 4) must be answered with
 * binding_msg OK. Then a merge message (what 2) carries a MergeParamItem in a nested Bundle and
 * must be answered with what 2 and a true result. Replies arrive on a separate HandlerThread and
 * are copied into a queue that the test polls with timeouts, and the output is checked by parsing
 * it with mp4parser. writeStreams builds the inputs from raw ADTS and H.264 bytes and is shared
 * with GroupDownloadMergeTest.
 */
package com.syrenor.spn.download.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import us.zaltemex.common.cache.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The merge service joins a separately downloaded video stream and audio stream (Messenger IPC). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaMergeServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergeRequestWritesOneMp4WithTheVideoAndTheAudioTrack() throws Exception {
        File video = tmp.newFile("clip.mp4");
        File audio = tmp.newFile("clip.m4a");
        writeStreams(video, audio);
        // This is only a path; the merged file is parsed here once the reply arrives.
        File out = new File(tmp.getRoot(), "merged.mp4");

        // MergeServiceClient.startMerge sets this before it binds; the service's heartbeat ends
        // the service without it.
        Prefs.putInt("key_merge_remote_state", 1);
        MediaMergeService service = Robolectric.buildService(MediaMergeService.class).create().get();
        // The test talks to the binder directly, the way a bound client would.
        Messenger remote = new Messenger(service.onBind(new Intent()));
        // A separate looper thread delivers the replies while the test thread blocks in poll.
        HandlerThread replies = new HandlerThread("merge-replies");
        replies.start();
        // The capacity is 4, and add throws if more replies pile up unread.
        final BlockingQueue<Message> answers = new ArrayBlockingQueue<>(4);
        Messenger replyTo = new Messenger(new Handler(replies.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied with Message.obtain(msg) because the handled one is
                // recycled after handleMessage returns.
                answers.add(Message.obtain(msg));
            }
        });

        // what 4 is the connect request, and replyTo tells the service where to answer.
        Message connect = Message.obtain(null, 4);
        connect.replyTo = replyTo;
        remote.send(connect);
        // poll returns null after 10 seconds with no reply, which fails the next assertion.
        Message connected = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(connected);
        assertEquals("OK", connected.getData().getString("binding_msg"));

        MergeParamItem item = new MergeParamItem();
        item.videoPath = video.getAbsolutePath();
        item.audioPath = audio.getAbsolutePath();
        item.outPath = out.getAbsolutePath();
        // The item sits in a Bundle under "merge", and that Bundle sits under "data" in the
        // message's data.
        Bundle inner = new Bundle();
        inner.putParcelable("merge", item);
        Message merge = Message.obtain(null, 2);
        merge.getData().putParcelable("data", inner);
        merge.replyTo = replyTo;
        remote.send(merge);

        // Allows up to 30 seconds for the merge reply.
        Message done = answers.poll(30, TimeUnit.SECONDS);
        assertNotNull(done);
        assertEquals(2, done.what);
        Bundle data = (Bundle) done.getData().getParcelable("data");
        // The nested Bundle needs the class loader of MergeParamItem before getParcelable, or
        // unparcelling cannot find the item's class.
        data.setClassLoader(MergeParamItem.class.getClassLoader());
        assertEquals("OK", data.getString("merge_msg"));
        assertTrue(((MergeParamItem) data.getParcelable("merge")).result);
        List<String> handlers = new ArrayList<>();
        for (Track t : MovieCreator.build(out.getAbsolutePath()).getTracks()) {
            handlers.add(t.getHandler());
        }
        assertEquals(2, handlers.size());
        assertTrue(handlers.contains("vide"));
        assertTrue(handlers.contains("soun"));
        // Stops the reply thread once its queued messages have been handled.
        replies.quitSafely();
    }

    /** A one-second AAC stream (ADTS frames) as the audio file and a three-picture H.264 stream as the video file. */
    public static void writeStreams(File video, File audio) throws Exception {
        // Raw ADTS is written to a side file next to the audio file; AACTrackImpl reads it, and
        // the M4A is built from that track.
        File adts = new File(audio.getParentFile(), "audio.aac");
        try (FileOutputStream os = new FileOutputStream(adts)) {
            // Each frame is a 7-byte header plus 32 payload bytes, 39 in all. The 13-bit length is
            // spread over three header bytes: 39 >> 11 = 0, (39 >> 3) & 0xFF = 4, and (39 & 7) <<
            // 5 = 0xE0, which is ORed with 0x1F to give 0xFF.
            int frameLength = 7 + 32;
            // 44 frames of 39 bytes come to 1716 bytes in all.
            for (int i = 0; i < 44; i++) {
                // ADTS header: AAC LC, 44.1 kHz, stereo, no CRC.
                os.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (frameLength >> 11)),
                        (byte) ((frameLength >> 3) & 0xFF), (byte) (((frameLength & 7) << 5) | 0x1F), (byte) 0xFC});
                // Zeroed payload for each frame.
                os.write(new byte[32]);
            }
        }
        // Parses the ADTS frames into a track, which DefaultMp4Builder then writes as an MP4
        // container into the audio file.
        Track aac = new AACTrackImpl(new FileDataSourceImpl(adts));
        Movie audioMovie = new Movie();
        audioMovie.addTrack(aac);
        try (FileOutputStream os = new FileOutputStream(audio)) {
            new DefaultMp4Builder().build(audioMovie).writeContainer(os.getChannel());
        }

        // H.264: SPS (baseline, 16x16), PPS, then three IDR pictures, each after an access unit
        // delimiter; the slice data past the header is filler.
        File h264 = new File(video.getParentFile(), "video.h264");
        // An Annex B start code goes before each NAL unit.
        byte[] startCode = {0, 0, 0, 1};
        try (FileOutputStream os = new FileOutputStream(h264)) {
            os.write(startCode);
            os.write(new byte[]{0x67, 0x42, (byte) 0xC0, 0x0A, (byte) 0xDA, 0x79});
            os.write(startCode);
            os.write(new byte[]{0x68, (byte) 0xCE, 0x38, (byte) 0x80});
            // Each of the three pictures is an access unit delimiter followed by one slice.
            for (int i = 0; i < 3; i++) {
                os.write(startCode);
                os.write(new byte[]{0x09, (byte) 0xF0});
                os.write(startCode);
                // first_mb 0, slice_type 7 (I), pps 0, frame_num 0, idr_pic_id i, marking 0 0, qp delta 0
                String idrPicId = Integer.toBinaryString(i + 1);
                // The first twelve bits cover the fields before idr_pic_id. idr_pic_id i is then
                // Exp-Golomb coded: i + 1 in binary, after one fewer zeros than it has digits. So
                // i = 0 gives "1", i = 1 gives "010", and i = 2 gives "011".
                StringBuilder bits = new StringBuilder("1" + "0001000" + "1" + "0000");
                for (int z = 1; z < idrPicId.length(); z++) {
                    bits.append('0');
                }
                // Then "001" for the two marking flags and a zero QP delta.
                bits.append(idrPicId).append("001");
                // Pads with ones to a whole byte. For i = 0 the bits come to exactly 16; for i = 1
                // and 2 they come to 18 and get six ones, making 24.
                while (bits.length() % 8 != 0) {
                    bits.append('1');
                }
                // The header byte is written first, then the packed bits.
                os.write(0x65);
                // Each eight-character slice of the bit string is parsed in base 2 into one byte.
                for (int k = 0; k < bits.length(); k += 8) {
                    os.write(Integer.parseInt(bits.substring(k, k + 8), 2));
                }
                // Sixteen 0x55 bytes stand as filler slice data.
                for (int k = 0; k < 16; k++) {
                    os.write(0x55);
                }
            }
            // After the last picture come another delimiter and one short unit, each after a start
            // code.
            os.write(startCode);
            os.write(new byte[]{0x09, (byte) 0xF0});
            os.write(startCode);
            os.write(new byte[]{0x0B});
        }
        // H264TrackImpl reads the Annex B file, and the builder wraps it into the MP4 at video.
        Movie videoMovie = new Movie();
        videoMovie.addTrack(new H264TrackImpl(new FileDataSourceImpl(h264)));
        try (FileOutputStream os = new FileOutputStream(video)) {
            new DefaultMp4Builder().build(videoMovie).writeContainer(os.getChannel());
        }
    }
}
