/*
 * Enumerates the export modes that a VideoEncoder is given through setExportMode.
 */
package com.google.android.exoplayer3.media;

public enum ExportMode {

    DEFAULT,
    COMPOSE,
    THUMB
}
