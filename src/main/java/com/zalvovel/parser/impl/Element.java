/*
 * Elements form a tree built while parsing; lookups by name compare the local name only and ignore
 * the namespace. The package-private methods return Element for the parser's own use, and the
 * public ones return FeedElement.
 */
package com.zalvovel.parser.impl;

import com.zalvovel.parser.FeedElement;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed XML element: its name, namespace, attributes, text and children.
 */
class Element implements FeedElement {
    final String uri;
    final String localName;
    final Attributes attributes;
    final StringBuilder text = new StringBuilder();
    final List<Element> children = new ArrayList<>();

    Element(String uri, String localName, Attributes attributes) {
        this.uri = uri;
        this.localName = localName;
        // A copy is taken because SAX reuses the Attributes object after startElement returns.
        this.attributes = new AttributesImpl(attributes);
    }

    @Override
    public FeedElement getChild(String name) {
        return child(name);
    }

    /**
     * Returns the first child with this local name in document order, or null when there is none.
     */
    Element child(String name) {
        for (Element e : children) {
            if (e.localName.equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public List<FeedElement> getChildren(String name) {
        List<FeedElement> result = new ArrayList<>();
        for (Element e : children) {
            if (e.localName.equals(name)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Applies the same filter as getChildren but keeps the Element type.
     */
    List<Element> elements(String name) {
        List<Element> result = new ArrayList<>();
        for (Element e : children) {
            if (e.localName.equals(name)) {
                result.add(e);
            }
        }
        return result;
    }

    String childText(String name) {
        Element e = child(name);
        // Returns null only when the child is missing; an empty child gives "".
        return e != null ? e.text() : null;
    }

    String text() {
        // Surrounding whitespace is dropped: "\n  Title \n" gives "Title".
        return text.toString().trim();
    }

    @Override
    public String getLocalName() {
        return localName;
    }

    @Override
    public Attributes getAttributes() {
        return attributes;
    }

    @Override
    public String getUri() {
        return uri;
    }
}
