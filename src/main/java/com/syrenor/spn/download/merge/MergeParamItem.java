/*
 * Carries one audio/video merge request: two input paths, an output path and a result flag. It can
 * cross Android component boundaries as a Parcel or be Java-serialized.
 */
package com.syrenor.spn.download.merge;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MergeParamItem implements Parcelable, Serializable {

    public String audioPath;
    public String videoPath;
    public String outPath;
    public boolean result;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.audioPath);
        dest.writeString(this.videoPath);
        // The fields are written as audio, video, out, then result. The Parcel constructor must
        // read them back in exactly this order.
        dest.writeString(this.outPath);
        // Parcel gets the boolean as an int, 1 for true and 0 for false.
        dest.writeInt(this.result ? 1 : 0);
    }

    public MergeParamItem() {
    }

    protected MergeParamItem(Parcel in) {
        this.audioPath = in.readString();
        this.videoPath = in.readString();
        this.outPath = in.readString();
        // Any int other than 1 reads back as false.
        this.result = in.readInt() == 1;
    }

    /**
     * Parcelable requires this CREATOR so the system can rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<MergeParamItem> CREATOR = new Parcelable
            .Creator<MergeParamItem>() {
        @Override
        public MergeParamItem createFromParcel(Parcel source) {
            return new MergeParamItem(source);
        }

        @Override
        public MergeParamItem[] newArray(int size) {
            return new MergeParamItem[size];
        }
    };

    @Override
    public String toString() {
        return "MPI{" +
                "a='" + audioPath + '\'' +
                ", v='" + videoPath + '\'' +
                ", o='" + outPath + '\'' +
                ", r=" + result +
                '}';
    }
}
