/*
 * Reads a whole feed from an input stream into a FeedChannel.
 */
package com.zalvovel.parser;

import java.io.InputStream;

public interface FeedParser {
    FeedChannel parse(InputStream inputStream) throws FeedException;
}
