/*
 * Gives the search screen's pager one fragment per channel, choosing the fragment class from the
 * channel's key and the page title from the channel's title. The FragmentPagerAdapter base builds
 * the pages with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the current page is resumed.
 * getItemId keys each page by its channel key, and getItemPosition makes every page re-resolve on
 * notifyDataSetChanged. Each page fragment receives the same HotSearchListener.
 */
package com.calmeto.main.search.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calmeto.main.home.bean.ChannleBean;
import com.calmeto.main.search.SearchBaseFragment;
import com.calmeto.main.search.SearchHotFragment;
import com.calmeto.main.search.SearchMovieFragment;
import com.calmeto.main.search.SearchMusicFragment;
import com.calmeto.main.search.view.HotSearchListener;

import java.util.List;

public class SearchPagerAdapter extends FragmentPagerAdapter {
    private List<ChannleBean> channels;
    public HotSearchListener listener;

    public SearchPagerAdapter(FragmentManager fm, List<ChannleBean> channels, HotSearchListener listener) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.listener = listener;
        this.channels = channels;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {

        SearchBaseFragment fragment = null;
        if (channels != null && channels.get(position) != null) {
            // The literal is on the left, so a null key matches nothing. A key that matches none
            // of the three leaves fragment null.
            if ("adultcatetag".equals(channels.get(position).key)) {
                fragment = SearchHotFragment.newInstance("type_hot_search", listener);
            } else if ("moviecatetag".equals(channels.get(position).key)) {
                fragment = SearchMovieFragment.newInstance("type_hot_search", listener);
            }

            if ("musiccatetag".equals(channels.get(position).key)) {
                fragment = SearchMusicFragment.newInstance("type_hot_search", listener);
            }
        }

        return fragment;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    /**
     * Keyed by the channel, so a removed tab's page is not handed to the tab that takes its place.
     */
    @Override
    public long getItemId(int position) {
        ChannleBean channel = channels.get(position);
        // A channel with no key falls back to its index, so position 2 gives id 2. Keyed channels
        // use the key's hashCode.
        return channel == null || channel.key == null ? position : channel.key.hashCode();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop and re-instantiate every page on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        SearchBaseFragment fragment = (SearchBaseFragment) super.instantiateItem(container, position);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes two thirds of the pager width, so part of the following page stays in
        // view.
        return 0.6666667F;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null list or an out-of-range position gives an empty title, while a null channel entry
        // gives null.
        if (channels == null || position >= channels.size()) {
            return "";
        }
        return channels.get(position) == null ? null : channels.get(position).title;
    }
}
