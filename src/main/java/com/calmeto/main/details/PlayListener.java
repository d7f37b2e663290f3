/*
 * Declares the three callbacks that PlayAnalysisHelper buffers and forwards, and PlayParams, the
 * bundle of source data passed to prepare.
 */
package com.calmeto.main.details;

import com.common.unit.StreamInfo;
import com.calmeto.main.video.VideoInfo;
import com.calmeto.main.video.VideoList;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.calmeto.main.details.base.DownloadInfo;

import java.util.List;

public interface PlayListener {
    //开始播放
    void prepare(PlayParams params, boolean autoPlay);
    //播放器错误
    void onPlayerError(ExoPlaybackException source, int type, String message);

    /**
     * PlayAnalysisHelper gives this callback priority over onPlayerError when both are pending at
     * bind time.
     */
    void onError(Exception e);
    //参数对象
    public class PlayParams{
        public AnalysisThread detailsInfo;
        public String url;
        public VideoList videoInfo;
        public VideoInfo audioInfo;
        public List<String> subtitles;
        public List<StreamInfo> videos;
        public List<StreamInfo> audios;
        public DownloadInfo webData;
        public PlayParams(AnalysisThread detailsInfo, String url, VideoList videoInfo, VideoInfo audioInfo, List<String> subtitles, List<StreamInfo> videos,List<StreamInfo> audios,DownloadInfo webData) {
            this.detailsInfo = detailsInfo;
            this.url = url;
            this.videoInfo = videoInfo;
            this.audioInfo = audioInfo;
            this.subtitles = subtitles;
            this.videos = videos;
            this.audios = audios;
            this.webData = webData;
        }
    }
}
