/*
 * Builds a DownloadViewModelFactory around the shared DownloadRepository. Each call creates a new
 * factory, while the repository always comes from DownloadRepository.getInstance.
 */
package com.calmeto.main.util2;

import android.content.Context;

import com.calmeto.main.myfile.download.adapter.DownloadRepository;
import com.calmeto.main.myfile.download.adapter.DownloadViewModelFactory;

public class DownloadTaskFactory {

    private static DownloadRepository getDownloadManager(Context context) {
        return DownloadRepository.getInstance();
    }

    public static DownloadViewModelFactory getDownloadTask(Context context) {
        DownloadRepository downloadRepository = getDownloadManager(context);

        return new DownloadViewModelFactory(downloadRepository);
    }

}
