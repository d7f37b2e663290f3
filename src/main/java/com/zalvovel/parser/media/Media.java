package com.zalvovel.parser.media;

/**
 * The Media RSS part of an entry: its media:content and media:thumbnail.
 */
public class Media {
    private final String url;
    private final String type;
    private final String thumbnailUrl;

    public Media(String url, String type, String thumbnailUrl) {
        this.url = url;
        this.type = type;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
