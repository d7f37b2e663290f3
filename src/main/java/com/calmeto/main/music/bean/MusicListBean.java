/*
 * Carries five string fields of a music list entry across Android Parcels; writeToParcel and the
 * Parcel constructor handle them in the same order, and CREATOR lets the framework rebuild single
 * instances and arrays.
 */
package com.calmeto.main.music.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicListBean implements Parcelable {
    public String id;
    public String title;
    public String img;
    public String subtitle;
    public String tag;

    public MusicListBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * shift values into the wrong fields.
     */
    protected MusicListBean(Parcel in) {
        id = in.readString();
        title = in.readString();
        img = in.readString();
        subtitle = in.readString();
        tag = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(img);
        dest.writeString(subtitle);
        dest.writeString(tag);
    }

    public static final Parcelable.Creator<MusicListBean> CREATOR = new Parcelable.Creator<MusicListBean>() {
        public MusicListBean createFromParcel(Parcel in) {
            return new MusicListBean(in);
        }

        public MusicListBean[] newArray(int size) {
            return new MusicListBean[size];
        }
    };

}
