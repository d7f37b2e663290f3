/*
 * Fetches thumbnails for a list of times by seeking a paused, muted player to one time at a time
 * and passing each returned bitmap to a callback, all driven from a private looper thread. start
 * spawns that thread and blocks until its RenderHandler exists. requestThumbnails queues the times
 * and sends message 0, which peeks the head time and posts a seek to the player's handler. The
 * encoder reports the frame through onThumbnailGet, which posts message 1. handleThumbnail then
 * delivers the frame, drops the head time, and either asks for the next time or quits the looper
 * once the queue is empty. startLock guards ready and renderHandler between callers and the looper
 * thread.
 */
package com.google.android.exoplayer3.c.b.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer3.compose.render.ThumbnailListener;
import com.google.android.exoplayer3.media.ExportMode;
import com.google.android.exoplayer3.media.encoder.VideoEncoder;
import com.google.android.exoplayer3.media.encoder.ThumbnailCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

public class ThumbnailRender implements ThumbnailListener, Runnable {
    /** 这个用于播放视频源文件，获取指定时间点的帧图片 */
    private VideoEncoder movieEncoder = null;

    /**
     * Paused and muted in the constructor when an encoder is given; every seek on it is run
     * through playerHandler.
     */
    private Player player = null;

    /**
     * Set on the looper thread under startLock and cleared when the loop ends; onThumbnailGet and
     * release read it without the lock, hence volatile.
     */
    private volatile RenderHandler renderHandler;

    /** 请求一张图片的时间点 */
    private LinkedBlockingQueue<Integer> requestTimes =
            new LinkedBlockingQueue<Integer>();

    /** 为了方便定位测试，是否保存图片 */
    private boolean saveFrames = false;

    /**
     * Used to wait for the thread to start.
     */
    private Object startLock = new Object();
    private volatile boolean ready = false;  // 运行状态，是通过两个可能调用函数的线程来并行控制的
    private volatile boolean running = false;

    /**
     * Receives each bitmap with its time on the looper thread; when null, frames are still
     * consumed and the queue still advances.
     */
    private ThumbnailCallback callback = null;
    private Context context;
    /**
     * Seeks are posted here instead of running on the looper thread, so the player is driven from
     * the thread this handler belongs to.
     */
    private Handler playerHandler;

    public ThumbnailRender(VideoEncoder movieEncoder, Player player, Handler handler,
             Context context) {
        this.player = player;
        this.movieEncoder = movieEncoder;
        this.playerHandler = handler;
        this.context = context;

        // With no encoder nothing is registered, so no thumbnails arrive and the player is left as
        // it is.
        if (movieEncoder != null) {
            movieEncoder.setThumbnailListener(this);
            this.movieEncoder.setExportMode(ExportMode.THUMB);
            this.player.setPlayWhenReady(false);
            this.player.setVolume(0);
        }
    }

    public void setCallback(ThumbnailCallback callback) {
        this.callback = callback;
    }

    /**
     * 批量获取缩略图
     * @param timeList 需要求取缩略图的时间点
     */
    public void requestThumbnails(LinkedBlockingQueue<Integer> timeList) {
        // If the thread is not running yet, the queued times wait until requestNext is called after start.
        requestTimes.addAll(timeList);

        // 先发送第一次请求，然后线程会获取到此消息，然后发送第一次的回调请求
        // 需要进行异步处理，所以需要在线程里进行处理
        synchronized (startLock) {
            // ready is read under startLock because run creates renderHandler under the same lock.
            if (ready) {
                // 显式通知一下，获取第一帧
                renderHandler.sendMessage(renderHandler.obtainMessage(0));
            }
        }
    }

    public void requestNext() {
        synchronized (startLock) {
            if (ready) {
                // 显式通知一下，获取第一帧
                renderHandler.sendMessage(renderHandler.obtainMessage(0));
            }
        }
    }

    /**
     * 启动后台线程，等待Handler消息的到来
     */
    public void start(){
        // Blocks until the looper thread has created renderHandler; interrupts are ignored and the wait goes
        // on.
        synchronized (startLock) {
            if (running) {
                Log.w("ThumbnailRender", "ThumbnailRender thread already running");
                return;
            }
            // running stops a second thread from starting; it is cleared again when the loop exits.
            running = true;
            new Thread(this,"TextureMovieEncoder").start();
            while (!ready) {
                try {
                    startLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    /**
     * 外部通知线程停止
     */
    public void stop() {
        // Message 2 quits the looper, after which run clears renderHandler and both flags.
        renderHandler.sendMessage(
                renderHandler.obtainMessage(2));
    }

    /**
     * 后台线程中根据缩略图的时间点，调用seekTo方法，通过回调获取t点的缩略图
     */
    private void requestThumbAtHead(){
        // An empty queue does nothing, and the thread idles until more times are requested.
        if (!requestTimes.isEmpty()) {
            // peek, not poll: the time stays at the head until its bitmap arrives, so handleThumbnail can remove
            // it.
            int t = requestTimes.peek();
            if(movieEncoder != null) {
                movieEncoder.setFrameRate(t);
            }
            Log.i("ThumbnailRender", String.format("NED-DEBUG handleRequestThumb t:%d", t));
            if (playerHandler != null) {
                // The lambda captures t, so the seek uses this head time even if the queue changes
                // before it runs.
                playerHandler.post(() -> seekTo(t));
            }
        }

    }

    private void seekTo(int timeMs) {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.seekTo(timeMs);
        }
    }

    /**
     * Runs on the looper thread for message 1; timeMs comes from the message's int argument.
     */
    private void handleThumbnail(Bitmap thumbnail, long timeMs) {
        if (saveFrames && thumbnail != null) {
            try {
                // The path is the directory plus /frame_<timeMs>.jpg, e.g. time 1500 gives
                // frame_1500.jpg, and an older file of that name is replaced; failures are logged
                // and delivery goes on.
                File newFile = new File(context.getExternalFilesDir("video") +
                        String.format("/frame_%d.jpg", timeMs));
                if (newFile.exists()) {
                    newFile.delete();
                }
                newFile.createNewFile();
                FileOutputStream out = new FileOutputStream(newFile);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (IOException ex) {
                Log.e("ThumbnailRender", String.format("NED-DEBUG save file failed.reason:%s", ex.getMessage()));
                ex.printStackTrace();
            }
        }

        // 获取图片以后，回调上层的方法
        if (callback != null) {
            callback.onThumbnail(thumbnail, timeMs);
        }
        // Removes the time requestThumbAtHead peeked, then quits on an empty queue or requests the
        // next time, so requests are served strictly one at a time.
        requestTimes.poll();
        if (requestTimes.isEmpty()) {
            renderHandler.sendMessage(
                    renderHandler.obtainMessage(2));
        } else {
            renderHandler.sendMessage(
                    renderHandler.obtainMessage(0));
        }
    }

    /**
     * 启动线程，生成渲染Handler
     *
     */
    @Override
    public void run() {
        // Looper.prepare must come before RenderHandler is built, so the handler binds to this
        // thread's looper and every message is handled here.
        Looper.prepare();
        synchronized (startLock) {
            renderHandler = new RenderHandler(this);
            ready = true;
            // Wakes start, which waits in a loop on ready.
            startLock.notify();
        }
        Looper.loop();
        Log.d("ThumbnailRender", "THUMB VideoRenderExecutor thread exiting");
        synchronized (startLock) {
            ready = running = false;
            renderHandler = null;
        }
    }

    @Override
    public void onThumbnailGet(Bitmap thumbnail, int timeMs) {
        Log.i("ThumbnailRender", String.format("THUMB onThumbnailGet t:%d", timeMs));
        // The volatile field is read once, so the check and the send use the same handler; once
        // the thread has exited, the frame is dropped.
        RenderHandler handler = renderHandler;
        if (handler != null) {
            handler.sendMessage(
                    handler.obtainMessage(
                            1, timeMs, 0, thumbnail));
        }
    }

    public void release() {
        if (renderHandler != null) {
            // Drops queued requests and undelivered thumbnails before queueing the quit message,
            // so the looper exits without handling them.
            renderHandler.removeCallbacksAndMessages(null);
            stop();
            if (renderHandler == null) {
                return;
            }
            renderHandler = null;
        }
    }

    /**
     * Becomes true in start before the looper thread exists, so it can be true while ready is
     * still false.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Created on the looper thread, so handleMessage runs there.
     */
    private static class RenderHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the render alive; once it is collected, its
         * messages are ignored.
         */
        private WeakReference<ThumbnailRender> renderRef;

        public RenderHandler(ThumbnailRender render) {
            renderRef = new WeakReference<ThumbnailRender>(render);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            ThumbnailRender render = renderRef.get();
            if (render == null) {
                Log.w("ThumbnailRender", "ThumbnailRenderHander.handleMessage: render is null.");
                return;
            }

            switch (what) {
                case 0: // 处理队列中的下一个时间点
                    render.requestThumbAtHead();
                    break;
                case 1: // 收到缩略图
                    render.handleThumbnail((Bitmap) msg.obj, msg.arg1);
                    break;
                case 2: // 退出线程
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
