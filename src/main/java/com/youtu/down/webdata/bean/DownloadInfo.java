package com.youtu.down.webdata.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the page sniffer found for one video page: title, cover, duration text and the video and
 * audio streams on offer. Handed to the download dialog as a Serializable argument.
 */
public class DownloadInfo implements Serializable {

    public String title;
    public String coverUrl;
    public String durationStr;
    public List<Stream> videos = new ArrayList<>();
    public List<Stream> audios = new ArrayList<>();

    /** One stream: its url, the resolution label ("720p", or a bitrate for audio), container and size. */
    public static class Stream implements Serializable {
        public String url;
        public String resolution;
        public String format;
        public long size;
    }
}
