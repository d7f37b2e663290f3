/*
 * Value describing a feed item's attached file: its URL, type and length, set once in the
 * constructor and never changed by its methods. equals and hashCode compare all three fields with
 * null-safe checks, so equal enclosures behave alike as map keys or set members.
 */
package com.zalvovel.parser;

public class Enclosure {

    private String url;
    private String type;
    private long length;

    public Enclosure(String url, String type, long length) {
        this.url = url;
        this.type = type;
        this.length = length;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Enclosure enclosure = (Enclosure) o;

        if (length != enclosure.length) return false;
        if (url != null ? !url.equals(enclosure.url) : enclosure.url != null) return false;
        return type != null ? type.equals(enclosure.type) : enclosure.type == null;

    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        // Folds the 64-bit length into an int by XORing its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (length ^ (length >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Enclosure{" +
                "url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", length=" + length +
                '}';
    }
}
