package org.pridevex.libretorrent.ui.filemanager;

import java.io.Serializable;
import java.util.List;

/**
 * What the file chooser shows: where it starts, its title, and which file extensions it lists.
 */
public class FileManagerConfig implements Serializable {
    /** Start folder; null for the device's storage. */
    public String path;
    public String title;
    public int showMode;
    /** File extensions listed, such as "torrent"; null for every file. */
    public List<String> jkn;

    public FileManagerConfig(String path, String title, int showMode) {
        this.path = path;
        this.title = title;
        this.showMode = showMode;
    }
}
