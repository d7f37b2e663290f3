/*
 * Hands out a new DefaultFeedParser on each call; no instance is shared.
 */
package com.zalvovel.parser;

import com.zalvovel.parser.impl.DefaultFeedParser;

public class FeedParserFactory {
    public static FeedParser createParser() {
        return new DefaultFeedParser();
    }
}
