/*
 * Rebuilds MusicQueue's videoAudios list from VideoBeans, turning each video into an AudioBean
 * with its title, folder, content URI, cover and duration. run clears the shared list first and
 * appends entries one by one, so until it ends the list holds only the entries added so far.
 */
package com.syrenor.spn.music;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;

import java.util.Iterator;
import java.util.List;

final class VideoAudioLoadTask implements Runnable {
    final List videoBeans;

    @Override
    public final void run() {
        MusicQueue.INSTANCE.getVideoAudios().clear();
        int index = 0;
        Iterator iterator = ((Iterable)this.videoBeans).iterator();

        while(iterator.hasNext()) {
            VideoBean videoBean = (VideoBean)iterator.next();
            AudioBean audioBean;
            int nextIndex;

            try {
                audioBean = new AudioBean();
                audioBean.setTitle(videoBean.getDisplayName());
                audioBean.setParentFolder(videoBean.getParentFolder());
                audioBean.setContentUri(videoBean.getContentUri());
                // The file path is the fallback cover when neither the download record nor the
                // video has one.
                String covers = videoBean.getFileAbsName();

                DownloadFileFacade facade = DownloadFileFacade.Companion.getInstance();
                DownloadItemData itemData = videoBean.convertToDownloadItemData();
                Intrinsics.checkNotNullExpressionValue(itemData, "videoBean.convertToDownloadItemData()");
                // A DownloadItemData is built from the video only to look up a matching download
                // record by file path.
                DownloadItemData it = facade.findByFilePath(itemData);

                // prefer the downloaded item's cover, then the video's own cover
                if (it != null && it.getCover() != null) {
                    covers = it.getCover();
                } else {
                    String cover = videoBean.getCover();
                    if (cover != null && cover.length() != 0) {
                        covers = videoBean.getCover();
                    }
                }

                audioBean.setCover(covers);
                // index advances once this block succeeds, even if the add in the next block
                // fails, while a failed conversion skips the video without using an index.
                nextIndex = index + 1;
            } catch (Exception e) {
                // skip entries that cannot be converted
                continue;
            }

            try {
                audioBean.setIndex(index);
                audioBean.setDuration(videoBean.getDuration());
                MusicQueue.INSTANCE.getVideoAudios().add(audioBean);
            } catch (Exception e) {
                // ignore failures while adding the entry
            }

            index = nextIndex;
        }
    }

    VideoAudioLoadTask(List videoBeans) {
        this.videoBeans = videoBeans;
    }
}
