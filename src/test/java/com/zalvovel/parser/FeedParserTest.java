/*
 * Runs the feed parser from the factory over in-memory XML, both RSS 2.0 with a torrent extension
 * namespace and Atom with a media namespace. It checks titles, links, dates, categories,
 * enclosures and extension data on the resulting channel and entries. It also covers how character
 * references are resolved: HTML named entities, decimal and hex numeric references, and an unknown
 * name, which must throw FeedException.
 */
package com.zalvovel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class FeedParserTest {
    /**
     * Encodes the text as UTF-8 and parses it from a byte stream, the same way a downloaded feed
     * arrives.
     */
    private static FeedChannel parse(String xml) throws FeedException {
        return FeedParserFactory.createParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void rssItemsWithHtmlEntitiesEnclosuresAndTorrentData() throws Exception {
        FeedChannel channel = parse("<?xml version=\"1.0\"?>\n<rss version=\"2.0\" xmlns:t=\"http://xmlns.ezrss.it/0.1/\">"
                + "<channel><title>Tom &amp; Jerry&nbsp;feed</title>"
                + "<item><title>Ep 1 &hellip;</title><link>https://a.example/1</link>"
                + "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate><category>cartoon</category>"
                + "<enclosure url=\"https://a.example/1.torrent\" type=\"application/x-bittorrent\" length=\"1024\"/>"
                + "<t:torrent><t:fileName>ep1.mkv</t:fileName><t:infoHash>ABCDEF</t:infoHash><t:seeds>3</t:seeds></t:torrent>"
                + "</item><item><title>Ep 2</title></item></channel></rss>");
        // &amp; becomes '&' and the HTML-only &nbsp; becomes a no-break space, so entities beyond
        // XML's built-in set are resolved.
        assertEquals("Tom & Jerry\u00a0feed", channel.getTitle());
        List<FeedEntry> items = channel.getItems();
        assertEquals(2, items.size());
        FeedEntry first = items.get(0);
        assertEquals("Ep 1 \u2026", first.getTitle());
        assertEquals("https://a.example/1", first.getLink());
        // The expected epoch milliseconds are the pubDate value read in its GMT zone.
        assertEquals(1055217600000L, first.getPublishedDate().getTime());
        assertEquals(Arrays.asList("cartoon"), first.getCategories());
        // Enclosure is compared with equals, so url, type and the length parsed from the attribute
        // all have to match.
        assertEquals(new Enclosure("https://a.example/1.torrent", "application/x-bittorrent", 1024), first.getEnclosures().get(0));
        assertEquals("ABCDEF", first.getTorrentMetadata().getInfoHash());
        // The second item has no torrent block, and its torrent metadata must be null, not an
        // empty object.
        assertNull(items.get(1).getTorrentMetadata());
    }

    @Test
    public void atomEntriesUseAlternateLinksTermsAndIsoDates() throws Exception {
        FeedChannel channel = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<title>Atom</title><entry><title>E</title>"
                + "<link rel=\"self\" href=\"https://a.example/self\"/><link href=\"https://a.example/e\"/>"
                + "<link rel=\"enclosure\" href=\"https://a.example/e.mp4\" type=\"video/mp4\" length=\"5\"/>"
                + "<published>2003-12-13T18:30:02Z</published><category term=\"news\"/><summary>S</summary>"
                + "<media:thumbnail url=\"https://a.example/t.jpg\"/></entry></feed>");
        FeedEntry entry = channel.getItems().get(0);
        // Of the three links, the one with rel="self" and the one with rel="enclosure" are
        // skipped; the link with no rel becomes the entry link.
        assertEquals("https://a.example/e", entry.getLink());
        // The ISO 8601 value with a 'Z' suffix is read as UTC.
        assertEquals(1071340202000L, entry.getPublishedDate().getTime());
        assertEquals(Arrays.asList("news"), entry.getCategories());
        // Atom's summary element fills the same description field that RSS uses.
        assertEquals("S", entry.getDescription());
        assertEquals("https://a.example/e.mp4", entry.getEnclosures().get(0).getUrl());
        assertNotNull(entry.getMedia());
        assertEquals("https://a.example/t.jpg", entry.getMedia().getThumbnailUrl());
    }

    @Test
    public void numericCharacterReferencesGiveTheirCharacters() throws Exception {
        // &#233; is decimal and &#x41; is hex; both are turned into their characters, giving "é"
        // and "A".
        assertEquals("Caf\u00e9 A", parse("<rss><channel><title>Caf&#233; &#x41;</title></channel></rss>").getTitle());
    }

    /**
     * A reference to an undeclared named entity fails the whole parse instead of being kept as
     * text.
     */
    @Test(expected = FeedException.class)
    public void unknownEntityIsAnError() throws Exception {
        parse("<rss><channel><title>&bogus;</title></channel></rss>");
    }
}
