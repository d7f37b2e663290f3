package com.zalvovel.parser;

import java.util.List;

public interface FeedChannel2 extends FeedElement {
    String getTitle();

    List<FeedEntry> getItems();
}
