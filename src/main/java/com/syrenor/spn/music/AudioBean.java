/*
 * Holds one audio track's metadata and converts it between forms. The Parcel form writes and reads
 * every field in a single fixed order. The DownloadItemData form serves the download store, and
 * each download-side field maps to one bean field in each direction. Identity rests on duration,
 * size and title alone, so beans that differ in id, URI or url but match on those three are equal
 * and hash alike.
 */
package com.syrenor.spn.music;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.syrenor.dao.gen.DownloadItemData;

import java.io.File;
import java.util.Objects;

/**
 * One audio track: a local file found in MediaStore or the downloads, or an online track of a
 * music channel (url set). Parcelable, so a play list travels to MusicPlayerService in an intent.
 */
public class AudioBean implements Parcelable {
    /**
     * Set only through setId and ignored by equals and hashCode.
     */
    private String id;
    private String title;
    private int duration;
    private long size;
    private String mimeType;
    /**
     * For a bean built from a download, this holds the file's absolute path parsed as a Uri.
     */
    private Uri contentUri;
    private long lastModified;
    private String parentFolder;
    private boolean selected;
    /**
     * Carries the download record's child position in both conversions.
     */
    private int layoutPosition;
    private String cover;
    /** Position in the list it was loaded into. */
    private int index;
    /** 1 while it is the current track, else 0. */
    private int state;
    /** 2 marks a track that failed to play and is skipped. */
    private int flag;
    /** Stream address of an online track; empty for a local file. */
    public String url;
    /** Ticked in a selection list. */
    public boolean checked;
    /** The track the music service is playing. */
    public boolean isplay;
    /** Being downloaded. */
    public boolean downing;

    public AudioBean() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, including the three trailing ints after
     * the booleans. Reordering either side shifts every later field and misreads it.
     */
    protected AudioBean(Parcel in) {
        id = in.readString();
        title = in.readString();
        duration = in.readInt();
        size = in.readLong();
        mimeType = in.readString();
        // A null URI written by writeParcelable comes back as null.
        contentUri = in.readParcelable(Uri.class.getClassLoader());
        lastModified = in.readLong();
        parentFolder = in.readString();
        // Booleans travel as one byte each, and any non-zero byte reads as true.
        selected = in.readByte() != 0;
        layoutPosition = in.readInt();
        cover = in.readString();
        url = in.readString();
        checked = in.readByte() != 0;
        isplay = in.readByte() != 0;
        downing = in.readByte() != 0;
        index = in.readInt();
        state = in.readInt();
        flag = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeInt(duration);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeParcelable(contentUri, flags);
        dest.writeLong(lastModified);
        dest.writeString(parentFolder);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(layoutPosition);
        dest.writeString(cover);
        dest.writeString(url);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (isplay ? 1 : 0));
        dest.writeByte((byte) (downing ? 1 : 0));
        dest.writeInt(index);
        dest.writeInt(state);
        dest.writeInt(flag);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * The platform uses this to rebuild single beans and arrays of beans from a Parcel.
     */
    public static final Creator<AudioBean> CREATOR = new Creator<AudioBean>() {
        @Override
        public AudioBean createFromParcel(Parcel in) {
            return new AudioBean(in);
        }

        @Override
        public AudioBean[] newArray(int size) {
            return new AudioBean[size];
        }
    };

    /**
     * A finished download as a track: its file in the download folder, played from that path.
     */
    public static AudioBean convertFromDownloadItemData(DownloadItemData itemData) {
        // id, url, index, state, flag and the public booleans are left at their Java defaults:
        // null, 0 or false.
        AudioBean bean = new AudioBean();
        bean.setParentFolder(itemData.getParentFolder());
        bean.setTitle(itemData.getTitle());
        bean.setMimeType(itemData.getMimeType());
        bean.setLayoutPosition(itemData.getChildPosition());
        bean.setDuration(itemData.getDuration());
        bean.setSize(itemData.getTotalBytes());
        bean.setLastModified(itemData.getLastmod());
        bean.setCover(itemData.getCover());
        // Uri.parse of a plain path gives a Uri with no scheme whose text is the path itself.
        bean.setContentUri(Uri.parse(itemData.getFileAbsName()));
        return bean;
    }

    /**
     * The reverse of convertFromDownloadItemData, as VideoBean's: the content URI goes into caller
     * as text and stays unset when there is none.
     */
    public DownloadItemData convertToDownloadItemData() {
        // Fields that have no download counterpart, such as id, url, index, state and flag, are
        // dropped.
        DownloadItemData data = new DownloadItemData();
        data.setSourceFlag(1);
        data.setParentFolder(this.parentFolder);
        data.setTitle(this.title);
        data.setMimeType(this.mimeType);
        if (this.contentUri != null) {
            data.setCaller(this.contentUri.toString());
        }
        data.setChildPosition(this.layoutPosition);
        data.setDuration(this.duration);
        data.setTotalBytes(this.size);
        data.setLastmod(this.lastModified);
        data.setCover(this.cover);
        return data;
    }

    /**
     * String concatenation turns a null folder or title into the text "null".
     */
    public String getFileAbsName() {
        // Example: folder "/music" and title "a.mp3" give "/music/a.mp3", because the separator is
        // "/" on Android.
        return this.parentFolder + File.separator + this.title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public int getLayoutPosition() {
        return layoutPosition;
    }

    public void setLayoutPosition(int layoutPosition) {
        this.layoutPosition = layoutPosition;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            AudioBean other = (AudioBean) o;
            return duration == other.duration && size == other.size
                    && Objects.equals(title, other.title);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. A bean stored in a hash set or map must not change
        // its title, size or duration while it is stored, or it can no longer be found.
        return Objects.hash(duration, size, title);
    }
}
