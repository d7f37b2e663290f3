/*
 * The three feed formats: RSS 1.0, RSS 2.0 and Atom 1.0.
 */
package com.zalvovel.parser;

public enum FeedType {
    RSS_1_0, RSS_2_0, ATOM_1_0
}
