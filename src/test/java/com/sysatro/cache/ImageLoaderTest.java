/*
 * Robolectric tests for the image cache code. The ImageLoader singleton is set up with a
 * CacheConfig and loads from a file: URL and from a local HttpServer; a second load of the same
 * URL is answered from memory. load wraps each request's callback so that results land in a
 * blocking queue for the test to poll. Other tests check the bitmap and response callbacks,
 * extension and MIME lookup, a failed ResourceCache write, and a ProgressRequestBody written
 * twice.
 */
package com.sysatro.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.sysatro.bitmap.BitmapCallback;
import com.sysatro.bitmap.ProgressCallback;
import com.sysatro.bitmap.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap compress and decode real pixels, which the colour checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private static byte[] png(int color) {
        // An 8×6 bitmap of one colour, so any pixel read shows that colour; PNG is lossless, so
        // the quality value of 100 changes nothing.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns loadBitmap's int: the test expects 0 when the memory cache answers and a non-zero
     * value when the image is fetched.
     */
    private static int load(String url, BlockingQueue<com.sysatro.bitmap.ImageRequest.ImageResult> results) {
        ImageRequest.Builder builder = new ImageRequest.Builder();
        builder.setUrl(url);
        builder.setDiskCache(new com.sysatro.bitmap.ImageRequest(result -> {
            // The queue holds four items and add throws when it is full; this test delivers three
            // results.
            results.add(result);
            return Unit.INSTANCE;
        }));
        return ImageLoader.INSTANCE.loadBitmap(builder.build2());
    }

    @Test
    public void loadsFileAndHttpImagesAndServesRepeatsFromMemory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The loader must be initialised before the first load.
        ImageLoader.INSTANCE.init(new CacheConfig(app));
        BlockingQueue<com.sysatro.bitmap.ImageRequest.ImageResult> results = new ArrayBlockingQueue<>(4);

        File file = new File(app.getCacheDir(), "red.png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(Color.RED));
        }
        load("file://" + file.getAbsolutePath(), results);
        com.sysatro.bitmap.ImageRequest.ImageResult fromFile = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(fromFile);
        assertEquals(8, fromFile.getBitmap().getWidth());
        assertEquals(Color.RED, fromFile.getBitmap().getPixel(2, 2));

        byte[] blue = png(Color.BLUE);
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/blue.png", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, blue.length);
            exchange.getResponseBody().write(blue);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/blue.png";
            // A network load returns a non-zero value and delivers its result later on another
            // thread.
            assertTrue(load(url, results) != 0);
            com.sysatro.bitmap.ImageRequest.ImageResult fromHttp = results.poll(10, TimeUnit.SECONDS);
            assertNotNull(fromHttp);
            assertEquals(Color.BLUE, fromHttp.getBitmap().getPixel(2, 2));

            // The second load is answered from the memory cache on the calling thread.
            assertEquals(0, load(url, results));
            // poll() without a timeout works here only because the memory hit was delivered before
            // load returned.
            com.sysatro.bitmap.ImageRequest.ImageResult cached = results.poll();
            assertNotNull(cached);
            assertSame(Event.MEMORY.INSTANCE, cached.getSource());
            // The same Bitmap instance, not a decoded copy, and the server counted just one
            // request.
            assertSame(fromHttp.getBitmap(), cached.getBitmap());
            assertEquals(1, hits.get());
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** A callback run with its result hands that result to its block. */
    @Test
    public void bitmapAndResponseCallbacksDeliverTheirResult() {
        List<Object> delivered = new ArrayList<>();
        BitmapCallback.BitmapResult bitmaps = new BitmapCallback.BitmapResult();
        new BitmapCallback(result -> {
            delivered.add(result);
            return Unit.INSTANCE;
        }).run(bitmaps);
        ResponseCallback.ResponseResult response = new ResponseCallback.ResponseResult("http://127.0.0.1/", null, Event.MEMORY.INSTANCE, 200, null);
        new ResponseCallback(result -> {
            delivered.add(result);
            return Unit.INSTANCE;
        }).run(response);
        // Each callback hands over exactly the object it was run with, in call order.
        assertEquals(Arrays.asList(bitmaps, response), delivered);
    }

    /** A dot in a folder name does not hide the file's own extension from the MIME lookup. */
    @Test
    public void mimeTypeComesFromTheLastDotOfThePath() {
        // The extension is whatever follows the last dot, so the "v2" in the folder name does not
        // count.
        assertEquals("webp", BitmapUtils.INSTANCE.getFileExtension("frames.v2/anim.webp"));
        assertEquals("image/webp", BitmapUtils.INSTANCE.getMimeTypeFromPath("frames.v2/anim.webp"));
    }

    /** A disk write that fails part way leaves no part-written values behind. */
    @Test
    public void aFailedDiskWriteLeavesNothingInTheCacheFolder() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "failed-write");
        // 1 << 20 is 1048576.
        ResourceCache cache = new ResourceCache(dir, 1 << 20);
        Bitmap recycled = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // A recycled bitmap cannot be compressed, so the write fails after it has begun.
        recycled.recycle();
        assertFalse(cache.writeEntry("http://127.0.0.1/a.png", recycled, Bitmap.CompressFormat.PNG, null, -1));
        // assertArrayEquals fails when dir.list() is null, so the folder must exist and hold no
        // entries.
        assertArrayEquals(new String[0], dir.list());
    }

    /** An upload body written again, as on a retry or a redirect, goes whole to the new sink. */
    @Test
    public void uploadBodyWrittenTwiceReachesEachSink() throws Exception {
        List<ProgressCallback.ProgressResult> progress = new ArrayList<>();
        ProgressRequestBody body = new ProgressRequestBody(RequestBody.create(MediaType.parse("text/plain"), "abc"),
                new ProgressCallback(result -> {
                    progress.add(result);
                    return Unit.INSTANCE;
                }));
        Buffer first = new Buffer();
        // A second writeTo must send the whole body again, not carry on from where the first one
        // stopped.
        body.writeTo(first);
        Buffer second = new Buffer();
        body.writeTo(second);
        assertEquals("abc", first.readUtf8());
        assertEquals("abc", second.readUtf8());
        // Each write ends with one report equal to ProgressResult(100, 3); 3 is the byte length of
        // "abc".
        ProgressCallback.ProgressResult done = new ProgressCallback.ProgressResult(100, 3);
        assertEquals(Arrays.asList(done, done), progress);
    }
}
