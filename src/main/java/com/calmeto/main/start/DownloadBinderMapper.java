/*
 * Maps an inflated data-binding layout to the binding class that drives it. A static table turns
 * each of seven layout resource ids into a case number; the single-view getDataBinder looks the id
 * up, insists the root view carries a tag, and builds the matching binding only when that tag
 * equals the expected "layout/<name>_0" string, throwing otherwise. Layout ids outside the table
 * yield null, and collectDependencies supplies two further mappers, from the data-binding base
 * adapters and the torrent library, which are consulted for layouts this mapper does not know.
 */
package com.calmeto.main.start;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calmeto.main.start.binding.AudioItemBindingImpl;
import com.calmeto.main.start.binding.DownloadBindingImpl;
import com.calmeto.main.start.binding.DownloadItemBinding;
import com.calmeto.main.start.binding.LocalFileBindingImpl;
import com.calmeto.main.start.binding.MusicItemBinding;
import com.calmeto.main.start.binding.MyFileBindingImpl;
import com.calmeto.main.start.binding.VideoItemBindingImpl;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadBinderMapper extends DataBinderMapper {

    /**
     * Sized for the seven layouts below; SparseIntArray.get returns 0 for a missing key, which is
     * why the case numbers start at 1 and both lookups test for a value above 0.
     */
    private static final SparseIntArray layoutIdToType = new SparseIntArray(7);
    static {
        layoutIdToType.put(R.layout.dvb_fragment_download, 1);
        layoutIdToType.put(R.layout.fragment_my_file, 2);
        layoutIdToType.put(R.layout.fragment_my_file_place_holder, 3);
        layoutIdToType.put(R.layout.rc_item_downloaded, 4);
        layoutIdToType.put(R.layout.rc_item_downloaded_audio, 5);
        layoutIdToType.put(R.layout.rc_item_downloaded_video, 6);
        layoutIdToType.put(R.layout.rc_item_downloading, 7);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int LayoutId) {
        // For example R.layout.rc_item_downloading gives 7, while a layout owned by another module
        // gives 0 and falls through to the null return so a dependency mapper can handle it.
        int tmpId = layoutIdToType.get(LayoutId);
        if (tmpId > 0) {
            final Object tagObj = view.getTag();
            // A known layout whose root has no tag fails loudly here instead of returning null.
            if (tagObj == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (tmpId) {
                case 1:  {
                    // Each case accepts exactly one tag string; any other tag on the root of this
                    // layout raises IllegalArgumentException carrying the received value.
                    if ("layout/dvb_fragment_download_0".equals(tagObj)) {
                        return new DownloadBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dvb_fragment_download is invalid. Received: " + tagObj);
                }
                case 2:  {
                    if ("layout/fragment_my_file_0".equals(tagObj)) {
                        return new MyFileBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_my_file is invalid. Received: " + tagObj);
                }
                case 3:  {
                    if ("layout/fragment_my_file_place_holder_0".equals(tagObj)) {
                        return new LocalFileBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_my_file_place_holder is invalid. Received: " + tagObj);
                }
                case 4:  {
                    if ("layout/rc_item_downloaded_0".equals(tagObj)) {
                        return new VideoItemBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for rc_item_downloaded is invalid. Received: " + tagObj);
                }
                case 5:  {
                    if ("layout/rc_item_downloaded_audio_0".equals(tagObj)) {
                        return new AudioItemBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for rc_item_downloaded_audio is invalid. Received: " + tagObj);
                }
                case 6:  {
                    if ("layout/rc_item_downloaded_video_0".equals(tagObj)) {
                        return new MusicItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for rc_item_downloaded_video is invalid. Received: " + tagObj);
                }
                case 7:  {
                    if ("layout/rc_item_downloading_0".equals(tagObj)) {
                        return new DownloadItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for rc_item_downloading is invalid. Received: " + tagObj);
                }
            }
        }
        // Reached only for layout ids missing from the table.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int LayoutId) {
        // Multi-root overload: a null or empty array returns null before any lookup.
        if(views == null || views.length == 0) {
            return null;
        }
        int tmpId = layoutIdToType.get(LayoutId);
        // For a known layout it only checks that the first root carries a tag, then still returns
        // null, so none of the seven layouts produces a binding through this overload.
        if (tmpId > 0) {
            final Object tagObj = views[0].getTag();
            if (tagObj == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 2 matches the two dependency mappers added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new org.pridevex.libretorrent.DataBinderMapperImpl());
        return result;
    }
}
