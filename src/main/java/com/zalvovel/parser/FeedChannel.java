/*
 * A feed's channel as the parser exposes it: its title and entries.
 */
package com.zalvovel.parser;

import java.util.List;

public interface FeedChannel extends FeedElement {
    String getTitle();

    List<FeedEntry> getItems();
}
