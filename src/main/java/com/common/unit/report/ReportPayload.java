/*
 * Collects one upload: a key and any number of Segment objects, added in order, each holding the
 * fields of one event. A Segment is made through constructors that fill a leading subset of
 * fields, through setters, or through SegmentBuilder, which writes straight into a single Segment.
 * Only a few fields have getters, so the object is read as a whole when serialised rather than
 * field by field.
 */
package com.common.unit.report;

import java.util.ArrayList;
import java.util.List;

/**
 * One log upload: a key and the event segments sent with it, serialised with Gson.
 */
public class ReportPayload {
    private String key;
    /**
     * Starts empty, so addSegment works without any setup, and segments keep the order they were
     * added in.
     */
    private List<ReportEvent.Segment> segments = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void addSegment(ReportEvent.Segment segment) {
        // The segment itself is stored, so later changes made to it through its setters also show
        // in this payload.
        segments.add(segment);
    }

    public static class ReportEvent {
        /**
         * The fields of one reported event. Unset fields stay null (or 0) and are left out of the JSON.
         */
        public static class Segment {
            private String action;
            private String arrt;
            private String ext;
            private String ext2;
            private String errcode;
            private String title;
            private String url;
            private String host;
            private float size;
            private float speed;
            private long segTimes;

            public Segment() {
            }

            public Segment(String action) {
                this.action = action;
            }

            public Segment(String action, String arrt) {
                this.action = action;
                this.arrt = arrt;
            }

            public Segment(String action, String arrt, String ext) {
                this.action = action;
                this.arrt = arrt;
                this.ext = ext;
            }

            /**
             * Sets seven fields in the order action, arrt, ext, title, url, host, segTimes, while
             * ext2, errcode, size and speed stay unset; a call that passes url before title would
             * swap them without any error.
             */
            public Segment(String action, String arrt, String ext, String title, String url, String host, long segTimes) {
                this.action = action;
                this.arrt = arrt;
                this.ext = ext;
                this.title = title;
                this.url = url;
                this.host = host;
                this.segTimes = segTimes;
            }

            public void setAction(String action) {
                this.action = action;
            }

            public void setArrt(String arrt) {
                this.arrt = arrt;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }

            public void setExt2(String ext2) {
                this.ext2 = ext2;
            }

            public void setErrcode(String errcode) {
                this.errcode = errcode;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getTitle() {
                return title;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getUrl() {
                return url;
            }

            public void setHost(String host) {
                this.host = host;
            }

            public String getHost() {
                return host;
            }

            public void setSize(float size) {
                this.size = size;
            }

            public void setSpeed(float speed) {
                this.speed = speed;
            }

            public void setSegTimes(long segTimes) {
                this.segTimes = segTimes;
            }

            /**
             * Covers only action, arrt, ext, title and segTimes; any other field needs the Segment
             * setters after build.
             */
            public static class SegmentBuilder {
                /**
                 * One Segment per builder: every with call writes into this instance, so a builder
                 * should not be reused for a second segment.
                 */
                private final Segment segment = new Segment();

                public SegmentBuilder withAction(String action) {
                    segment.action = action;
                    return this;
                }

                public SegmentBuilder withArrt(String arrt) {
                    segment.arrt = arrt;
                    return this;
                }

                public SegmentBuilder withExt(String ext) {
                    segment.ext = ext;
                    return this;
                }

                public SegmentBuilder withTitle(String title) {
                    segment.title = title;
                    return this;
                }

                public SegmentBuilder withSegTimes(long segTimes) {
                    segment.segTimes = segTimes;
                    return this;
                }

                /**
                 * Returns the same instance each time, not a copy, so with calls made after build
                 * still change the segment already handed out.
                 */
                public Segment build() {
                    return segment;
                }
            }
        }
    }
}
