package com.norvilor.codec;

/**
 * The part of a URL a fragment belongs to; it decides which characters are escaped.
 */
public enum UrlPart {
    CREDENTIALS,
    HOST,
    PATH,
    FRAGMENT
}
