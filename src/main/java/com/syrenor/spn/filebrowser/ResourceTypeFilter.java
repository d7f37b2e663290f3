/*
 * Answers simple file-type questions about a path through one shared instance, which the holder
 * class creates on the first getInstance call. Media checks go to FileTypeHelper, text detection
 * to FileOpener.getMimeType, and script and stylesheet checks are bare suffix tests.
 */
package com.syrenor.spn.filebrowser;

import com.syrenor.spn.download.ui.helper.FileTypeHelper;

public class ResourceTypeFilter {

    public static ResourceTypeFilter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ResourceTypeFilter() {

    }

    public boolean isMediaFile(String path) {
        return FileTypeHelper.instance.isVideo(path) || FileTypeHelper.instance.isAudio(path);
    }

    public boolean isTextFile(String path) {
        return "text/plain".equals(FileOpener.getMimeType(path));
    }

    /**
     * Suffix only, with no dot or case handling: "app.js" matches, "App.JS" does not.
     */
    public boolean isJavascriptFile(String path) {
        return path.endsWith("js");
    }

    public boolean isStylesheetFile(String path) {
        return path.endsWith("css");
    }

    private static class InstanceHolder {
        public static final ResourceTypeFilter INSTANCE = new ResourceTypeFilter();
    }
}
