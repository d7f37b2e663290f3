/*
 * Describes one row of the file browser: its name, its path, a numeric type code and its folder
 * flags. It also holds size and date text, filled lazily, and the row view and icon that
 * FileListAdapter attaches to it. compareEntries puts folders before files and otherwise orders by
 * name.
 */
package com.syrenor.spn.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.syrenor.util.FormatUtils;

import java.io.File;
import java.sql.Date;

public class FileEntry implements Comparable {

    public String   name           = null;
    String          sizeText         = null;
    String          path             = null;
    String          dateText             = null;

    /**
     * Numeric code that FileListAdapter.getIconFor and loadIcon switch on to pick an icon.
     */
    int             type;

    boolean         isFolder         = false;        /** true if the file is a folder */

    boolean         selected         = false;

    boolean         isParentFolder   = false;


    /**
     * The drawable icon
     */
    Drawable  icon = null;


    public FileEntry(String name, String path, int type, String size,
                     boolean isFolder) {
        this(name, path, type, size, isFolder, false);
    }

    public FileEntry(String name, String path, int type, String size,
                     boolean isFolder, boolean isParentFolder) {
        this.name = name;
        this.sizeText = size;
        this.type       =   type;
        this.path       =   path;
        this.isFolder        =   isFolder;
        this.isParentFolder  =   isParentFolder;
    }

    /**
     * Get the full path of the file
     */
    public String path() {
        return path;
    }

    @Override
    public int compareTo(Object another) {
        return compareEntries((FileEntry) another);
    }



    /**
     * Stats the file only while sizeText is null and fills both texts in one pass. A size given to
     * the constructor is returned as is, and dateText then stays null until getDateText runs.
     */
    public String getSizeText(Context ctx) {
        if (sizeText == null) {
            File f = new File(path);
            sizeText = FormatUtils.formatSize(f.length());
            Date d = new Date(f.lastModified());
            dateText = d.toString();
        }
        return sizeText;
    }

    /**
     * Stats the file once while dateText is null and fills both texts. The date is
     * java.sql.Date.toString of the last-modified time, in yyyy-mm-dd form.
     */
    public String getDateText() {
        if (dateText == null) {
            File f = new File(path);
            sizeText = FormatUtils.formatThousands(String.valueOf(f.length()));
            Date d = new Date(f.lastModified());
            dateText = d.toString();
        }
        return dateText;
    }


    private View view  =  null;


    /**
     * @param view The view to set.
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * @return Returns the view.
     */
    public View getView() {
        return view;
    }

    /**
     * @param drawable The drawable to set.
     */
    public synchronized void setDrawable(Drawable drawable) {
        // Synchronized because the adapter's loader thread sets the icon while the UI thread reads
        // it in getView and in the handler.
        this.icon = drawable;
    }

    /**
     * @return Returns the drawable.
     */
    public synchronized Drawable getDrawable() {
        return icon;
    }

    public boolean isFolder() {
        return isFolder;
    }

    /**
     * A negative result means this entry sorts first. Against null it returns -1, so null sorts
     * last. A folder against a file gives -1 and a file against a folder gives 1. Two entries of
     * the same kind compare names case-sensitively, so "B" comes before "a".
     */
    public int compareEntries(FileEntry another) {
        // null entries sort last
        if (another == null) {
            return -1;
        }
        if (another.isFolder) {
            // folders sort before files
            if (!isFolder) {
                return 1;
            } else {
                return (name.compareTo(another.name));
            }
        } else {
            if (isFolder) {
                return -1;
            } else {
                return (name.compareTo(another.name));
            }
        }
    }
}
