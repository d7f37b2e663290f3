package com.youtu.down.webdata.bean.instagram;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An Instagram post as its page data describes it: the post node, and for a carousel its child
 * nodes. Field names follow the page data's own keys.
 */
public class InstagramPost implements Serializable {

    public Node node;

    public static class Node implements Serializable {
        public String display_url;
        public String video_url;
        public boolean is_video;
        public double video_duration;
        public List<Node> children = new ArrayList<>();
    }
}
