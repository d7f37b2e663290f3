/*
 * Parses the whole document into an in-memory Element tree first, then picks the feed type from
 * the root's local name. Channel and Entry are views over that tree: Channel wraps every entry
 * element up front, while each Entry getter reads its element's children only when it is called.
 * The FeedType passed down decides which element and attribute names an entry reads.
 */
package com.zalvovel.parser.impl;

import com.zalvovel.parser.DateUtils;
import com.zalvovel.parser.Enclosure;
import com.zalvovel.parser.FeedChannel;
import com.zalvovel.parser.FeedEntry;
import com.zalvovel.parser.FeedException;
import com.zalvovel.parser.FeedParser;
import com.zalvovel.parser.FeedType;
import com.zalvovel.parser.TorrentMetadata;
import com.zalvovel.parser.XmlEntityInputStream;
import com.zalvovel.parser.media.Media;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads RSS 1.0, RSS 2.0 and Atom 1.0 feeds into a channel with its entries, including
 * enclosures, Media RSS content and torrent metadata. HTML entities in the feed are resolved first
 * (XmlEntityInputStream).
 */
public class DefaultFeedParser implements FeedParser {
    /**
     * Matched exactly against an element's namespace URI, so media elements under any other URI
     * are ignored.
     */
    static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    static final String TORRENT_NS = "http://xmlns.ezrss.it/0.1/";

    @Override
    public FeedChannel parse(InputStream inputStream) throws FeedException {
        Element root;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Needed for the uri and localName fields that the format checks and the namespace
            // tests below rely on.
            factory.setNamespaceAware(true);
            TreeHandler handler = new TreeHandler();
            // Entities are rewritten before SAX sees the bytes, so an HTML name such as &nbsp;
            // does not stop the parse.
            factory.newSAXParser().parse(new InputSource(new XmlEntityInputStream(inputStream)), handler);
            root = handler.root;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new FeedException(e);
        }
        // Guards the case where the handler never received a start element.
        if (root == null) {
            throw new FeedException("Empty document");
        }
        // Only the local name decides the format; the root's namespace is not checked.
        if ("feed".equals(root.localName)) {
            return new Channel(FeedType.ATOM_1_0, root, root.elements("entry"));
        }
        if ("rss".equals(root.localName)) {
            Element channel = root.child("channel");
            if (channel == null) {
                throw new FeedException("RSS without channel");
            }
            return new Channel(FeedType.RSS_2_0, channel, channel.elements("item"));
        }
        if ("RDF".equals(root.localName)) {
            Element channel = root.child("channel");
            if (channel == null) {
                throw new FeedException("RSS 1.0 without channel");
            }
            // In RSS 1.0 the items are siblings of the channel under the root, while in RSS 2.0
            // they are nested inside the channel.
            return new Channel(FeedType.RSS_1_0, channel, root.elements("item"));
        }
        throw new FeedException("Unknown feed format: " + root.localName);
    }

    /**
     * Keeps the chain of open elements on a stack: the top of the stack is the parent of the next
     * element and the owner of any text that arrives.
     */
    private static class TreeHandler extends DefaultHandler {
        Element root;
        private final Deque<Element> open = new ArrayDeque<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Falls back to the qualified name when the parser reports no local name, as in
            // "media:content".
            Element e = new Element(uri, localName.isEmpty() ? qName : localName, attributes);
            if (open.isEmpty()) {
                root = e;
            } else {
                // Children are appended in document order, which is why child() returns the first
                // match in the document.
                open.peek().children.add(e);
            }
            open.push(e);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            open.pop();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Character data outside any element, such as whitespace after the root closes, is
            // dropped.
            if (!open.isEmpty()) {
                // Each element collects only its own character data, possibly over several calls.
                // For <a>x<b>y</b>z</a>, a gets "xz" and b gets "y".
                open.peek().text.append(ch, start, length);
            }
        }
    }

    private static class Channel extends ElementView implements FeedChannel {
        private final List<FeedEntry> items = new ArrayList<>();

        /**
         * The entries list comes from the root for RSS 1.0 and from the channel otherwise; each is
         * wrapped here with the same type.
         */
        Channel(FeedType type, Element channel, List<Element> entries) {
            super(channel);
            for (Element e : entries) {
                items.add(new Entry(type, e));
            }
        }

        @Override
        public String getTitle() {
            return element.childText("title");
        }

        @Override
        public List<FeedEntry> getItems() {
            return items;
        }
    }

    private static class Entry extends ElementView implements FeedEntry {
        private final FeedType type;

        Entry(FeedType type, Element item) {
            super(item);
            this.type = type;
        }

        @Override
        public String getTitle() {
            return element.childText("title");
        }

        /**
         * Atom: the href of the alternate link (a link without rel counts as alternate).
         */
        @Override
        public String getLink() {
            // RSS 1.0 and 2.0 both take the text of the first link child.
            if (type != FeedType.ATOM_1_0) {
                return element.childText("link");
            }
            for (Element link : element.elements("link")) {
                String rel = link.attributes.getValue("rel");
                // A link with rel="enclosure" is skipped; if no link qualifies, the result is
                // null.
                if (rel == null || "alternate".equals(rel)) {
                    return link.attributes.getValue("href");
                }
            }
            return null;
        }

        @Override
        public String getDescription() {
            if (type == FeedType.ATOM_1_0) {
                String summary = element.childText("summary");
                // The text is trimmed and never null when the child exists, so an empty summary
                // gives "" rather than falling back to content.
                return summary != null ? summary : element.childText("content");
            }
            return element.childText("description");
        }

        @Override
        public Date getPublishedDate() {
            try {
                if (type == FeedType.ATOM_1_0) {
                    String published = element.childText("published");
                    // A published element takes precedence over updated.
                    return DateUtils.parseIso8601(published != null ? published : element.childText("updated"));
                }
                String pubDate = element.childText("pubDate");
                if (pubDate != null) {
                    return DateUtils.parseRfc822(pubDate);
                }
                // The date child is matched by local name only, whatever its namespace.
                String dcDate = element.childText("date");
                return dcDate != null ? DateUtils.parseIso8601(dcDate) : null;
            } catch (RuntimeException e) {
                // Any RuntimeException while reading or parsing the date gives null rather than
                // failing the entry.
                return null;
            }
        }

        @Override
        public List<String> getCategories() {
            List<String> result = new ArrayList<>();
            for (Element c : element.elements("category")) {
                // Atom keeps the category in the term attribute, while RSS keeps it as element
                // text; missing or empty values are skipped.
                String term = type == FeedType.ATOM_1_0 ? c.attributes.getValue("term") : c.text();
                if (term != null && !term.isEmpty()) {
                    result.add(term);
                }
            }
            return result;
        }

        @Override
        public TorrentMetadata getTorrentMetadata() {
            Element t = element.child("torrent");
            // Only the first child named torrent is checked, so if it is in another namespace a
            // later matching one is not used.
            if (t == null || !TORRENT_NS.equals(t.uri)) {
                return null;
            }
            // The seeds and peers counts are cast from long, so a value above Integer.MAX_VALUE
            // wraps; verified is true for "1" or, ignoring case, "true".
            return new TorrentMetadata(t.childText("fileName"), t.childText("magnetURI"), t.childText("infoHash"),
                    parseLong(t.childText("contentLength")), (int) parseLong(t.childText("seeds")),
                    (int) parseLong(t.childText("peers")), "1".equals(t.childText("verified"))
                    || "true".equalsIgnoreCase(t.childText("verified")));
        }

        @Override
        public Media getMedia() {
            Element holder = element.child("group");
            if (holder == null || !MEDIA_NS.equals(holder.uri)) {
                // Without a group in the media namespace, the media elements are looked for
                // directly under the entry.
                holder = element;
            }
            Element content = null, thumbnail = null;
            for (Element c : holder.children) {
                if (MEDIA_NS.equals(c.uri)) {
                    // The first content and first thumbnail win; with both absent the entry has no
                    // media and null is returned.
                    if (content == null && "content".equals(c.localName)) content = c;
                    if (thumbnail == null && "thumbnail".equals(c.localName)) thumbnail = c;
                }
            }
            if (content == null && thumbnail == null) {
                return null;
            }
            return new Media(content != null ? content.attributes.getValue("url") : null,
                    content != null ? content.attributes.getValue("type") : null,
                    thumbnail != null ? thumbnail.attributes.getValue("url") : null);
        }

        /**
         * RSS enclosure elements; in Atom, links with rel="enclosure".
         */
        @Override
        public List<Enclosure> getEnclosures() {
            List<Enclosure> result = new ArrayList<>();
            if (type == FeedType.ATOM_1_0) {
                for (Element link : element.elements("link")) {
                    if ("enclosure".equals(link.attributes.getValue("rel"))) {
                        result.add(new Enclosure(link.attributes.getValue("href"), link.attributes.getValue("type"),
                                parseLong(link.attributes.getValue("length"))));
                    }
                }
            } else {
                // This branch also serves RSS 1.0, reading the url, type and length attributes of
                // each enclosure child.
                for (Element e : element.elements("enclosure")) {
                    result.add(new Enclosure(e.attributes.getValue("url"), e.attributes.getValue("type"),
                            parseLong(e.attributes.getValue("length"))));
                }
            }
            return result;
        }

        /**
         * Trims first: " 1024 " gives 1024, while null, "1.5" or "abc" give 0.
         */
        private static long parseLong(String value) {
            try {
                return value != null ? Long.parseLong(value.trim()) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Delegates the generic FeedElement calls to the wrapped element, so callers can still reach
     * raw children such as extension elements.
     */
    private abstract static class ElementView implements com.zalvovel.parser.FeedElement {
        final Element element;

        ElementView(Element element) {
            this.element = element;
        }

        @Override
        public com.zalvovel.parser.FeedElement getChild(String name) {
            return element.getChild(name);
        }

        @Override
        public List<com.zalvovel.parser.FeedElement> getChildren(String name) {
            return element.getChildren(name);
        }

        @Override
        public String getLocalName() {
            return element.getLocalName();
        }

        @Override
        public Attributes getAttributes() {
            return element.getAttributes();
        }

        @Override
        public String getUri() {
            return element.getUri();
        }
    }
}
