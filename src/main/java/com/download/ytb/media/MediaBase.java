/*
 * Empty class, used by MediaScanner only as its lock object.
 */
package com.download.ytb.media;

public class MediaBase {
}
