/*
 * Runs an ordered list of filters, each paired with its own offscreen RenderBuffer, so that each
 * filter reads the texture the previous one wrote. The LinkedHashMap keys entries by filter and
 * keeps them in insertion order, and that order is the order in which they are drawn. The setters
 * pass size, enabled state, split ratio and rotation on to every stored filter. Call setSize
 * before applyFilters: while viewWidth and viewHeight are still 0, every buffer is recreated at 0
 * by 0.
 */
package com.google.android.exoplayer3.glfilter;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterChain {

    private Map<GlFilter, FilterEntry> filters = new LinkedHashMap<>();
    private int viewWidth;
    private int viewHeight;

    public void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        for (FilterEntry entry : filters.values()) {
            if (entry.filter != null) {
                entry.filter.setSize(width, height);
            }
        }
    }

    /**
     * A null filter is accepted; it gets a buffer, but applyFilters and most setters skip it. The
     * buffer is sized to the input and is replaced on draw if the view size differs. This method
     * always returns 0.
     */
    public int addFilter(GlFilter filter, int inputWidth, int inputHeight) {
        FilterEntry filterEntry = new FilterEntry();
        RenderBuffer buffer = new RenderBuffer(inputWidth, inputHeight);
        if (filter != null) {
            filter.setSize(inputWidth, inputHeight);
        }
        filterEntry.filter = filter;
        filterEntry.buffer = buffer;
        filters.put(filter, filterEntry);
        return 0;
    }

    /**
     * Frees the GL objects of both the buffer and the filter, so it must run where their GL
     * context is current. A filter that is not in the chain is ignored.
     */
    public int removeFilter(GlFilter filter) {
        FilterEntry filterEntry = filters.get(filter);
        if (filterEntry != null) {
            filterEntry.buffer.release();
            filterEntry.filter.release();
            filters.remove(filter);
        }
        return 0;
    }

    public int releaseAll() {
        for (FilterEntry filterEntry : filters.values()) {
            filterEntry.buffer.release();
            if (filterEntry.filter != null) {
                filterEntry.filter.release();
            }
        }
        filters.clear();
        return 0;
    }

    /**
     * Disabling also resets every filter's aniRatio to 0, through GlFilter.setEnabled.
     */
    public void setEnabled(boolean enabled) {
        for (FilterEntry entry : filters.values()) {
            if (entry.filter != null) {
                entry.filter.setEnabled(enabled);
            }
        }
    }

    public void setAniRatio(float aniRatio) {
        for (FilterEntry entry : filters.values()) {
            if (entry.filter != null) {
                entry.filter.setAniRatio(aniRatio);
            }
        }
    }

    public void setViewRotation(float viewRotation) {
        for (FilterEntry entry : filters.values()) {
            entry.filter.setViewRotation(viewRotation);
        }
    }

    public int getFilterCount() {
        return filters.size();
    }

    /** Draws each filter into its own buffer, feeding every output texture into the next filter. */
    public int applyFilters(int textureId) {
        // For example, with filters A then B and input texture 5, A draws 5 into A's buffer, and B
        // draws A's texture into B's buffer; B's texture id is returned. With no filters, 5 is
        // returned unchanged.
        int resultTextureId = textureId;
        for (FilterEntry entry : filters.values()) {
            if (entry.filter != null) {
                // Resizing the view does not touch the buffers in setSize. Here each buffer is
                // rebuilt at the view size before it is used, so it renders at full view
                // resolution.
                if (entry.buffer.getWidth() != viewWidth
                        || entry.buffer.getHeight() != viewHeight) {
                    entry.buffer.release();
                    entry.buffer = new RenderBuffer(viewWidth, viewHeight);
                }
                // bind also sets the viewport to this buffer's size, and that viewport stays in
                // effect after the last unbind.
                entry.buffer.bind();
                entry.filter.draw(resultTextureId);
                entry.buffer.unbind();
                resultTextureId = entry.buffer.getTextureId();
            }
        }
        return resultTextureId;
    }

    class FilterEntry {
        GlFilter filter;
        RenderBuffer buffer;
    }

}
