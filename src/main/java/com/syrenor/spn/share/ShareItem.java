/*
 * Holds the data for one share action and turns it into a local image path for sharing.
 * resolveImage picks a route by mode: download fileUrl into a temp file, JPEG-encode the in-memory
 * bitmap into a temp file, or report no image at once. The work runs through BusyManager, and the
 * caller's callback is queued with postLowPriority, getting an empty path when no file was
 * written. When a download fails, the inner handlers decode a bundled drawable into the bitmap
 * field and save it, so both failure paths end in saveBitmapAsync.
 */
package com.syrenor.spn.share;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import com.syrenor.process.AppContextHolder;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.base.AppLog;
import com.sysatro.bitmap.ErrorRequest;
import com.sysatro.bitmap.StreamCallback;
import com.sysatro.busy.BusyManager;
import com.sysatro.cache.BoxRequest;
import com.sysatro.cache.ImageLoader;

import free.speedvpn.video.downloader.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ShareItem {
    /**
     * Picks the route in resolveImage; only the values 1002, 1003 and 1004 are handled.
     */
    private int mode;
    private String description;
    private String fileUrl;
    private String title;
    private String url;
    private String uriString;
    private int type;

    private boolean enabled;

    /**
     * Source for saveBitmapAsync, set by setBitmap or by the download fallback, and recycled after
     * each save attempt.
     */
    private Bitmap bitmap;

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getUriString() {
        return uriString;
    }

    public final void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public final void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setBitmap(Bitmap b) {
        bitmap = b;
    }

    private void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * When no bitmap is set, nothing is posted and onSaved is never called. Otherwise the encode
     * and write run as a posted task, and onSaved then gets the absolute temp-file path, or an
     * empty string if any step threw.
     */
    private void saveBitmapAsync(final Function1<? super String, Unit> onSaved) {
        final Bitmap localBitmap = bitmap;
        if (localBitmap != null) {
            BusyManager.INSTANCE.post(new Runnable() {
                public final void run() {
                    final Ref.ObjectRef<String> path = new Ref.ObjectRef<>();
                    path.element = null;
                    FileOutputStream fos = null;

                    try {
                        String dir = AppPreferences.INSTANCE.getDefaultDownloadDir();
                        // The file gets a generated name between the Share prefix and the .jpg
                        // suffix in the default download directory; deleteOnExit removes it only
                        // when the VM exits normally.
                        File tempFile = File.createTempFile("Share", ".jpg", new File(dir));
                        tempFile.deleteOnExit();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Quality 100 keeps the shared picture at full quality. The whole encoded
                        // image is buffered in memory before the file is written.
                        localBitmap.compress(Bitmap.CompressFormat.JPEG, 100, (OutputStream) baos);
                        byte[] data = baos.toByteArray();
                        fos = new FileOutputStream(tempFile);
                        fos.write(data);
                        fos.flush();
                        path.element = tempFile.getAbsolutePath();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ie) {
                                ie.printStackTrace();
                            }
                        }

                        // Queued from finally so the callback is sent on success and on failure
                        // alike; the bitmap is then recycled whether or not the write worked.
                        BusyManager.INSTANCE.postLowPriority(new Runnable() {
                            public final void run() {
                                onSaved.invoke(path.element == null ? "" : path.element);
                            }
                        });
                        recycleBitmap();
                    }
                }
            });
        }

    }

    // Downloads the image into a temp file; on failure the bundled share icon is saved instead.
    private void downloadImage(String sourceUrl, final Function1<? super String, Unit> onSaved) {
        // Both the success and the error handler end by calling onSaved, with either the
        // downloaded file or a saved copy of the fallback icon.
        BoxRequest.DownloadRequestBuilder builder = new BoxRequest.DownloadRequestBuilder();
        builder.setUrl(sourceUrl);
        builder.setStreamCallback(new StreamCallback(new DownloadResultHandler(sourceUrl, onSaved)));
        builder.setErrorCallback(new ErrorRequest(new ErrorResultHandler(sourceUrl, onSaved)));
        BoxRequest request = builder.build();
        ImageLoader.INSTANCE.fetchBoxRequest(request);
    }

    public final void resolveImage(final Function1<? super String, Unit> onSaved) {
        // Modes other than 1002, 1003 and 1004 reach default, and onSaved is never called, so a
        // caller waiting on it gets no result.
        switch (this.mode) {
            case 1002:
                String source = this.fileUrl;
                if (source != null) {
                    downloadImage(source, onSaved);
                } else {
                    // With no fileUrl there is nothing to download, so the caller gets an empty
                    // path at once, on the calling thread.
                    onSaved.invoke("");
                }
                break;
            case 1003:
                saveBitmapAsync(onSaved);
                break;
            case 1004:
                onSaved.invoke("");
                break;
            default:
                break;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    private final class DownloadResultHandler extends Lambda implements Function1 {
        final String sourceUrl;
        final Function1 onSavedInlined;

        @Override
        public Object invoke(Object result) {
            // Adapts the untyped Function1 call from StreamCallback to the typed handler and
            // returns Unit, as the callback interface expects.
            this.onResult((StreamCallback.StreamResult) result);
            return Unit.INSTANCE;
        }

        public final void onResult(StreamCallback.StreamResult result) {
            BufferedSink writer = null;

            try {
                // A failure while creating the file, opening the sink or copying the stream goes
                // to the catch, which falls back to the bundled icon.
                final File mTempFile = File.createTempFile("Share", ".jpg", new File(AppPreferences.INSTANCE.getDefaultDownloadDir()));
                BufferedSink sink = Okio.buffer(Okio.sink(mTempFile));
                writer = sink;
                Source source = Okio.source(result.getStream());
                try {
                    sink.writeAll(source);
                } finally {
                    // The source is closed here and the sink in the outer finally, so both are
                    // released whether or not the copy succeeds.
                    source.close();
                }
                sink.flush();
                BusyManager.INSTANCE.postLowPriority(new Runnable() {
                    public final void run() {
                        DownloadResultHandler.this.onSavedInlined.invoke(mTempFile.getAbsolutePath());
                    }
                });
            } catch (Exception ex) {
                BusyManager.INSTANCE.postLowPriority(new Runnable() {
                    public final void run() {
                        Options opt = new Options();
                        opt.inTargetDensity = 480;
                        // With inScaled false the drawable is decoded at its stored pixel size,
                        // and the target density is not applied.
                        opt.inScaled = false;
                        Resources res = AppContextHolder.getContext().getResources();
                        bitmap = BitmapFactory.decodeResource(res, R.drawable.share_icon_v2mate, opt);
                        saveBitmapAsync(onSavedInlined);
                    }
                });
                AppLog.e("share_download_image", "Exception::" + ex);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException closeError) {
                        // A failed close is rethrown without a throws clause, even though the
                        // success callback may already be queued.
                        throw sneakyThrow(closeError);
                    }
                }
            }
        }

        DownloadResultHandler(String sourceUrl, Function1 onSaved) {
            super(1);
            this.sourceUrl = sourceUrl;
            this.onSavedInlined = onSaved;
        }
    }

    private final class ErrorResultHandler extends Lambda implements Function1 {
        final String sourceUrl;
        final Function1 onSavedInlined;

        @Override
        public Object invoke(Object errorResult) {
            this.onError((ErrorRequest.ErrorResult) errorResult);
            return Unit.INSTANCE;
        }

        public final void onError(ErrorRequest.ErrorResult errorResult) {
            // Any download error takes the same fallback as a failed write: it decodes the bundled
            // icon and saves it through saveBitmapAsync, which then calls onSaved.
            BusyManager.INSTANCE.postLowPriority(new Runnable() {
                public final void run() {
                    Options opt = new Options();
                    opt.inTargetDensity = 480;
                    opt.inScaled = false;
                    Resources res = AppContextHolder.getContext().getResources();
                    bitmap = BitmapFactory.decodeResource(res, R.drawable.share_icon_v2mate, opt);
                    saveBitmapAsync(onSavedInlined);
                }
            });
        }

        ErrorResultHandler(String sourceUrl, Function1 onSaved) {
            super(1);
            this.sourceUrl = sourceUrl;
            this.onSavedInlined = onSaved;
        }
    }
}
