/*
 * Checks that PercentCodec escapes per UrlPart, decodes UTF-8 escapes in either hex case, and
 * throws DecodeException on malformed escapes.
 */
package com.norvilor.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvilor.codec.exception.DecodeException;

import org.junit.Test;

public class PercentCodecTest {
    @Test
    public void encodesPerUrlPartAndDecodesUtf8Back() throws Exception {
        // In PATH, the space and ? are escaped while / and @ are kept; in CREDENTIALS, @ and : are
        // escaped.
        assertEquals("a%20b/c%3Fd@e", PercentCodec.encode("a b/c?d@e", UrlPart.PATH));
        assertEquals("user%40mail%3Apw", PercentCodec.encode("user@mail:pw", UrlPart.CREDENTIALS));
        assertEquals("caf%C3%A9%20%E2%82%AC", PercentCodec.encode("café €", UrlPart.FRAGMENT));
        assertEquals("plain-text_1.0~", PercentCodec.encode("plain-text_1.0~", UrlPart.HOST));
        assertEquals("café €", PercentCodec.decode("caf%C3%A9%20%e2%82%ac"));
        // Both a non-hex digit and an escape cut short after one digit must throw; fail() runs
        // only if nothing was thrown.
        try {
            PercentCodec.decode("bad%G1");
            fail();
        } catch (DecodeException expected) {
        }
        try {
            PercentCodec.decode("cut%4");
            fail();
        } catch (DecodeException expected) {
        }
    }
}
