/*
 * Holds one file-browser listing: its entries, the indices of the selected entries, the current
 * directory path and a modified flag. The fields are public, and callers such as
 * FileListAdapter.setPath change them directly.
 */
package com.syrenor.spn.filebrowser;

import java.util.ArrayList;

public class FileBrowseState {

    public ArrayList<FileEntry>entries  = null;
    public ArrayList<Integer>  selectedIndices   = null;

    public  String             path      = null;

    public boolean             modified  = false;

    public FileBrowseState(ArrayList<FileEntry> entries, ArrayList<Integer> selectedIndices, String path) {
        super();
        if (entries == null) {
            this.entries   = new ArrayList<FileEntry>();
        } else {
            this.entries    = entries;
        }
        if (selectedIndices == null) {
            this.selectedIndices  =   new ArrayList<Integer>();
        } else {
            this.selectedIndices  =   selectedIndices;
        }
        // Right after construction no field is null. A null path falls back to /sdcard, and a null
        // list is replaced by a new empty one.
        if (path == null) {
            this.path    =  "/sdcard";
        } else {
            this.path    =  path;
        }
    }


}
