/*
 * Runs one FileDownloader task that saves a URL to a file path and forwards each library event to
 * a DownloadCallback. startDownload checks its input, sets up the library with the application
 * context, builds a task that always re-downloads, and starts it. Events then arrive through the
 * listener, which works out a percentage for progress and clears the task's data on error before
 * reporting. The latest task and path are kept in fields, so calling startDownload again on one
 * instance replaces them.
 */
package com.calmeto.main.util2;

import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

public class FileDownloadHelper {

    private BaseDownloadTask downloadTask;
    private String downloadPath;
    private boolean finished = false;
    /**
     * Used only as the divisor for the progress percentage when the library reports totalBytes as
     * -1.
     */
    private long fallbackTotalSize = 48269847L; //有时total size为-1，故先写死

    public interface DownloadCallback {
        void onWarn();
        void onPending(long current, long total);
        void onProgress(long current, long total, int progress);
        void onCompleted();
        void onPaused(long current, long total);
        void onError(Throwable throwable);
    }

    public void startDownload(Context context, final String url, final String path, final DownloadCallback callback) {
        // A missing context, URL or path reports onError with a null throwable and starts nothing.
        // A null callback is tolerated here and in every listener method.
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            if (callback != null) {
                callback.onError(null);
            }
            return;
        }

        downloadPath = path;
        FileDownloader.setup(context.getApplicationContext());
        // setForceReDownload(true) downloads again even when a file already exists at path. With
        // setSyncCallback(false), events are posted rather than invoked directly on the download
        // thread.
        downloadTask =
                FileDownloader.getImpl().create(url)
                        .setPath(path)
                        .setSyncCallback(false)
                        .setForceReDownload(true)
                        .setListener(new FileDownloadLargeFileListener() {

                            @Override
                            protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                                if (callback != null) {
                                    callback.onPending(soFarBytes, totalBytes);
                                }
                            }

                            @Override
                            protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                                // Multiplies in long before the int cast: 1,500 of 2,000 bytes
                                // gives 150,000 / 2,000 = 75. When the total is unknown, the
                                // fallback size is the divisor.
                                int progress = (int) (totalBytes != -1 ? (soFarBytes * 100/totalBytes) : (soFarBytes * 100/fallbackTotalSize));
                                if (callback != null) {
                                    callback.onProgress(soFarBytes, totalBytes, progress);
                                }
                            }

                            @Override
                            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                                if (callback != null) {
                                    callback.onPaused(soFarBytes, totalBytes);
                                }
                            }

                            @Override
                            protected void warn(BaseDownloadTask task) {
                                if (callback != null) {
                                    callback.onWarn();
                                }
                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable throwable) {
                                // Clears the library's stored data and file for this task id and
                                // path before the error is reported.
                                FileDownloader.getImpl().clear(task.getId(), path);
                                if (callback != null) {
                                    callback.onError(throwable);
                                }
                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                if (callback != null) {
                                    callback.onCompleted();
                                }
                            }
                        });

        // Returns right away, and results arrive only through the listener.
        downloadTask.start();
    }
}
