/*
 * Feeds a ViewPager exactly one page. That page is a StatusSaverDetailFragment, created lazily for
 * the start position given to the constructor and returned again on every later getItem call.
 */
package com.download.ytb.home.saver.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.download.ytb.home.saver.StatusSaverDetailFragment;

public class StatusSaverPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private int position;
    private StatusSaverDetailFragment detailFragment;

    public StatusSaverPagerAdapter(Context context, @NonNull FragmentManager fm, int position) {
        // behavior 1: only the current fragment is resumed
        super(fm, 1);
        this.mContext = context;
        this.position = position;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The page index argument is ignored. getCount is 1, so only index 0 is requested, and the
        // cached fragment always uses the constructor's position.
        if (detailFragment == null) {
            detailFragment = StatusSaverDetailFragment.newInstance(this.position);
        }
        return detailFragment;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
