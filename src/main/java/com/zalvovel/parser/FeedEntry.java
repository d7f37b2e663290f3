/*
 * One feed item as an element, with typed accessors for title, link, description, date,
 * categories, torrent data, media and enclosures.
 */
package com.zalvovel.parser;

import com.zalvovel.parser.media.Media;

import java.util.Date;
import java.util.List;

public interface FeedEntry extends FeedElement {

    String getTitle();

    String getLink();

    String getDescription();

    Date getPublishedDate();

    List<String> getCategories();

    TorrentMetadata getTorrentMetadata();

    Media getMedia();

    List<Enclosure> getEnclosures();
}
