/*
 * Rewrites XML text as it is read: whitespace before the first other character is dropped, named
 * entities are resolved through XmlEntities, numeric character references pass through unchanged,
 * and an ampersand not closed by ';' becomes "&amp;". Both read methods go through readChars,
 * which fills the pending buffer via readChar and readEntity and drains it one character at a
 * time, so text from an expanded entity can span several reads. Every character handed out is also
 * appended to output and counted in position by track.
 */
package com.zalvovel.parser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XmlEntityInputStream extends FilterInputStream {

    /**
     * Every character returned so far, in order; it grows for the life of the stream.
     */
    StringBuilder output = new StringBuilder();
    /**
     * Characters produced from the source but not yet returned; one entity can add several at
     * once.
     */
    StringBuilder pending = new StringBuilder();
    int position = 0;
    /**
     * Zero until the first non-whitespace byte; while it is zero, whitespace bytes are discarded.
     */
    int startedCount = 0;

    public XmlEntityInputStream(InputStream in) {
        super(in);
    }

    private StringBuilder readChars(int len) throws IOException {
        StringBuilder readChars = new StringBuilder(len);
        boolean finished = false;
        // Stops at len characters, or once the source is exhausted and pending is empty; a skipped
        // whitespace byte adds nothing and the loop simply reads again.
        while (readChars.length() < len && finished == false) {
            if (pending.length() == 0) {
                finished = readChar();
            }
            if (pending.length() > 0) {
                readChars.append(pending.charAt(0));
                pending.deleteCharAt(0);
            }
        }
        return readChars;
    }

    private boolean readChar() throws IOException {
        boolean finished;
        // Each source byte becomes one char, so multi-byte encodings pass through as separate byte
        // values.
        int nextChar = this.in.read();
        if (nextChar >= 0) {
            if (startedCount != 0 || isWhitespace(nextChar) == false) {
                startedCount++;
                if (nextChar == '&') {
                    readEntity();
                } else {
                    pending.append((char) nextChar);
                }
            }
            finished = false;
        } else {
            finished = true;
        }
        return finished;
    }

    private void readEntity() throws IOException {
        StringBuilder entity = new StringBuilder();
        int nextChar;
        // Collects letters and digits, allowing '#' only as the first character, so "&#38;" and
        // "&lt;" are gathered up to the ';'.
        while (isEntityNameChar(nextChar = this.in.read()) == true || (nextChar == '#' && entity.length() == 0)) {
            entity.append((char) nextChar);
        }
        if (nextChar == ';') {
            // Numeric references are re-emitted as read; for named ones XmlEntities.resolve
            // supplies the text, and a null result aborts the read with an IOException.
            String value = entity.length() > 0 && entity.charAt(0) == '#' ? "&" + entity + ";" : XmlEntities.resolve(entity);
            if (value != null) {
                pending.append(value);
            } else {
                throw new IOException("Invalid/Unknown reference '&" + entity + ";'");
            }
        } else {
            // Example: "a & b" arrives here with an empty name and a space as nextChar, giving "a
            // &amp; b".
            pending.append("&amp;").append(entity);
            if (nextChar >= 0) {
                pending.append((char) nextChar);
            }
        }
    }

    /**
     * Appends the read characters to the output and advances the position by len.
     */
    private void track(CharSequence buffer, int off, int len) {
        output.append(buffer);
        position += len;
    }

    @Override
    public int read() throws IOException {
        StringBuilder readChars = readChars(1);
        this.track(readChars, 1, 1);
        // Returns the char value, or -1 once both the source and the pending buffer are empty.
        return readChars.length() > 0 ? readChars.charAt(0) : -1;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        StringBuilder readChars = readChars(len);
        int readCharCount = 0;
        for (int i = 0; i < Math.min(len, readChars.length()); i++) {
            // Each char is narrowed to a byte by dropping its high bits.
            buffer[off + i] = (byte) readChars.charAt(i);
            readCharCount++;
        }
        this.track(readChars, len, readCharCount);
        // An empty result is reported as -1, InputStream's end-of-stream value.
        return readCharCount > 0 ? readCharCount : -1;
    }

    private boolean isEntityNameChar(int nextChar) {
        return (('a' <= nextChar && nextChar <= 'z')
                || ('A' <= nextChar && nextChar <= 'Z')
                || ('0' <= nextChar && nextChar <= '9'));
    }

    private boolean isWhitespace(int character) {
        return (character ==  0x20     // Space Character
                || character == 0x9    // Horizontal Tab
                || character == 0xA    // Line Feed
                || character == 0xD);  // Carriage Return
    }
}
