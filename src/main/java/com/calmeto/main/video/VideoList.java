/*
 * Holds a list of VideoInfo entries; the list is null until assigned.
 */
package com.calmeto.main.video;

import java.util.List;

public class VideoList {
    public List<VideoInfo> videos;
}
