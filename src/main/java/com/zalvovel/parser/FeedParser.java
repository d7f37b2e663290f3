package com.zalvovel.parser;

import java.io.InputStream;

public interface FeedParser {
    FeedChannel2 parse(InputStream inputStream) throws FeedException;
}
