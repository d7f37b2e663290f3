/*
 * Describes one selectable stream by URL, resolution and bitrate, with flags for whether it is
 * selected and whether it is audio only. The three-argument constructor creates an entry that is
 * not audio only. label is not set by either constructor and stays null until it is assigned.
 */
package com.common.unit;

public class StreamInfo {
    public String url;
    public String resolution;
    public String label;
    public int bitrate;
    public boolean selected = false;
    public boolean audioOnly = false;

    public StreamInfo(String url, String resolution, int bitrate, boolean audioOnly) {
        this.url = url;
        this.resolution = resolution;
        this.audioOnly = audioOnly;
        this.bitrate = bitrate;
    }

    public StreamInfo(String url, String resolution, int bitrate) {
        this(url, resolution, bitrate, false);
    }
}
