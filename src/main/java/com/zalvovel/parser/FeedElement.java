/*
 * Read-only view of one parsed feed XML element: its name, namespace URI, attributes and named
 * children.
 */
package com.zalvovel.parser;

import java.util.List;

import org.xml.sax.Attributes;

public interface FeedElement {
    FeedElement getChild(String name);

    List<FeedElement> getChildren(String name);

    String getLocalName();

    Attributes getAttributes();

    String getUri();
}
