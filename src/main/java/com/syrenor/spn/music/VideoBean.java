/*
 * Holds one video file's metadata and can turn it into a DownloadItemData for the download layer.
 * equals and hashCode use only duration, size and display name, so beans for different files with
 * the same name, size and length compare equal; selection, position, id, URI, folder and cover are
 * ignored.
 */
package com.syrenor.spn.music;

import android.net.Uri;

import com.syrenor.dao.gen.DownloadItemData;

import java.io.File;
import java.util.Objects;

public class VideoBean {
    private int id;
    private int duration;
    private long size;
    private String displayName;
    private Uri contentUri;
    private long lastModified;
    private String parentFolder;
    private boolean selected;
    private int layoutPosition;
    private String cover;

    public VideoBean() {
    }

    public DownloadItemData convertToDownloadItemData() {
        DownloadItemData data = new DownloadItemData();
        // Sets source flag 1 and copies the metadata; the content URI goes into caller as a string
        // only when it is present.
        data.setSourceFlag(1);
        data.setParentFolder(this.parentFolder);
        data.setTitle(this.displayName);
        Uri contentUri = this.contentUri;
        if (contentUri != null) {
            data.setCaller(contentUri.toString());
        }

        // layoutPosition is read only here, where it becomes the record's child position.
        data.setChildPosition(this.layoutPosition);
        data.setDuration(this.duration);
        data.setTotalBytes(this.size);
        data.setLastmod(this.lastModified);
        data.setCover(this.cover);
        return data;
    }

    /**
     * Plain concatenation, so a null folder or name appears as the text null, e.g. null/clip.mp4.
     */
    public String getFileAbsName() {
        return this.parentFolder + File.separator + this.displayName;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDuration() {
        return this.duration;
    }

    /**
     * setDuration, setDisplayName and setLastModified return this for chaining; the other setters
     * return void.
     */
    public VideoBean setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public VideoBean setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public Uri getContentUri() {
        return this.contentUri;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public VideoBean setLastModified(long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public String getParentFolder() {
        return this.parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setLayoutPosition(int pos) {
        this.layoutPosition = pos;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            VideoBean other = (VideoBean)o;
            return this.duration != other.duration ? false : (this.size != other.size ? false : Objects.equals(this.displayName, other.displayName));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal beans always get equal hash
        // codes.
        return Objects.hash(new Object[]{this.duration, this.size, this.displayName});
    }

    public String getCover() {
        return this.cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
