/*
 * Parcelable holder for music sections so they can travel in an Intent or Bundle. It holds a list
 * of ListBean sections, each with a title, type, ratio and two lists of MusicListBean items.
 */
package com.calmeto.main.home.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmeto.main.music.bean.MusicListBean;

import java.util.List;

public class MusicPlateInfoBean implements Parcelable {


    public List<ListBean> list;

    public MusicPlateInfoBean() {
    }

    /**
     * Reads back what writeToParcel wrote; a null list is written as length -1 and comes back as
     * null, not as an empty list.
     */
    protected MusicPlateInfoBean(Parcel in) {
        list = in.createTypedArrayList(ListBean.CREATOR);
    }

    public static final Creator<MusicPlateInfoBean> CREATOR = new Creator<MusicPlateInfoBean>() {
        @Override
        public MusicPlateInfoBean createFromParcel(Parcel in) {
            return new MusicPlateInfoBean(in);
        }

        @Override
        public MusicPlateInfoBean[] newArray(int size) {
            return new MusicPlateInfoBean[size];
        }
    };

    /**
     * Returns zero because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(list);
    }

    public static class ListBean implements Parcelable {

        public String title;
        public String type;
        public String ratio;
        public List<MusicListBean> list;
        public List<MusicListBean> listMore;


        public ListBean() {
        }

        /**
         * The read order must match writeToParcel exactly: title, type, ratio, list, listMore.
         * Swapping two reads would put ratio into type or feed string data to the list reader.
         */
        protected ListBean(Parcel in) {
            title = in.readString();
            type = in.readString();
            ratio = in.readString();
            list = in.createTypedArrayList(MusicListBean.CREATOR);
            listMore = in.createTypedArrayList(MusicListBean.CREATOR);
        }

        public static final Creator<ListBean> CREATOR = new Creator<ListBean>() {
            @Override
            public ListBean createFromParcel(Parcel in) {
                return new ListBean(in);
            }

            @Override
            public ListBean[] newArray(int size) {
                return new ListBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(type);
            dest.writeString(ratio);
            dest.writeTypedList(list);
            dest.writeTypedList(listMore);
        }
    }
}
