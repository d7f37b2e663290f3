/*
 * Supplies the file tabs to a ViewPager: downloads, videos, audio and playlists. Each page's
 * fragment is kept in its own field. getItem creates it on first use, and instantiateItem
 * overwrites the field with whatever the fragment manager returns, so getFragmentAt gives the live
 * instance. Only the visible page is resumed.
 */
package com.calmeto.main.myfile;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calmeto.main.myfile.audio.AudioFragment;
import com.calmeto.main.myfile.download.DownloadFragment;
import com.calmeto.main.myfile.playlist.PlaylistFragment;
import com.calmeto.main.myfile.video.VideoFragment;
import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

/**
 * Pager for the file tabs. The page count comes from tabNames, so positions run from 0 to 3.
 */
class TabPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private DownloadFragment downloadFragment;
    private VideoFragment videoFragment;
    private AudioFragment audioFragment;
    private PlaylistFragment playlistFragment;

    /**
     * The order of ids must match the switch positions: 0 downloads, 1 videos, 2 audio, 3
     * playlist.
     */
    @StringRes
    private static final int[] tabNames = new int[]{R.string.my_file_tab_name_1, R.string.my_file_tab_name_2, R.string.my_file_tab_name_3, R.string.my_file_tab_name_4};

    public TabPagerAdapter(Context context, FragmentManager fm) {
        // With this behavior only the current page reaches RESUMED; the others stop at STARTED.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position) {
            // Any position above 2 falls to the default branch and gets the playlist fragment.
            case 0: {
                if (downloadFragment == null) {
                    downloadFragment = new DownloadFragment();
                }
                return downloadFragment;
            }
            case 1: {
                if (videoFragment == null) {
                    videoFragment = new VideoFragment();
                }
                return videoFragment;
            }
            case 2: {
                if (audioFragment == null) {
                    audioFragment = new AudioFragment();
                }
                return audioFragment;
            }
            default: {
                if (playlistFragment == null) {
                    playlistFragment = new PlaylistFragment();
                }
                return playlistFragment;
            }
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The manager may hand back a restored fragment without calling getItem, so cache what it returns.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Same position mapping as getItem. Each cast assumes the manager returns the type getItem
        // makes for that position.
        switch (position) {
            case 0:
                downloadFragment = (DownloadFragment) fragment;
                break;
            case 1:
                videoFragment = (VideoFragment) fragment;
                break;
            case 2:
                audioFragment = (AudioFragment) fragment;
                break;
            default:
                playlistFragment = (PlaylistFragment) fragment;
                break;
        }
        return fragment;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the array directly, so a position outside 0–3 throws, unlike the switches, which
        // fall back to playlist.
        return ResourceUtil.getString(tabNames[position]);
    }

    @Override
    public int getCount() {
        return tabNames.length;
    }

    /**
     * The fragment made for the page, or null while the page has not been made yet.
     */
    @Nullable
    public Fragment getFragmentAt(int position) {
        // Any position above 2 returns the playlist field.
        switch (position) {
            case 0:
                return downloadFragment;
            case 1:
                return videoFragment;
            case 2:
                return audioFragment;
            default:
                return playlistFragment;
        }
    }

    /**
     * Names the kind of page, as the lists name their source in events.
     */
    public String getTabType(int position) {
        // Positions above 2 all report "playlist".
        switch (position) {
            case 0:
                return "download";
            case 1:
                return "videos";
            case 2:
                return "music";
            default:
                return "playlist";
        }
    }
}
