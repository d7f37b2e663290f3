/*
 * Turns an inflated root view into the matching ViewDataBinding subclass for 30 app layouts. A
 * static SparseIntArray translates each R.layout resource ID into a small key from 1 to 30.
 * getDataBinder switches on that key, then compares the root view's tag string to pick and
 * construct the binding class; the tag matters most for the two layouts that have screen-qualified
 * folder variants. Unknown layout IDs yield null, while a known layout with a missing or
 * unexpected tag throws.
 */
package org.pridevex.libretorrent;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import java.util.ArrayList;
import java.util.List;

import org.pridevex.libretorrent.binding.ActivityAddTorrentBinding;
import org.pridevex.libretorrent.binding.ActivityFilemanagerDialogBinding;
import org.pridevex.libretorrent.binding.ActivityLogBinding;
import org.pridevex.libretorrent.binding.AddTorrentInfoBinding;
import org.pridevex.libretorrent.binding.DetailTorrentAppbarBinding;
import org.pridevex.libretorrent.binding.DetailTorrentAppbarLargeLandBinding;
import org.pridevex.libretorrent.binding.DetailTorrentAppbarSw600dpLandBinding;
import org.pridevex.libretorrent.binding.DialogAddFeedChannelBinding;
import org.pridevex.libretorrent.binding.DialogAddLinkBinding;
import org.pridevex.libretorrent.binding.DialogCreateTorrentBinding;
import org.pridevex.libretorrent.binding.DialogErrorBinding;
import org.pridevex.libretorrent.binding.DialogLogFilterBinding;
import org.pridevex.libretorrent.binding.FragmentAddTorrentFilesBinding;
import org.pridevex.libretorrent.binding.FragmentAddTorrentInfoBinding;
import org.pridevex.libretorrent.binding.FragmentAddTorrentInfoLargeLandBinding;
import org.pridevex.libretorrent.binding.FragmentAddTorrentInfoSw600dpLandBinding;
import org.pridevex.libretorrent.binding.FragmentDetailTorrentBinding;
import org.pridevex.libretorrent.binding.FragmentDetailTorrentFilesBinding;
import org.pridevex.libretorrent.binding.TorrentInfoPageBinding;
import org.pridevex.libretorrent.binding.EmptyPeerListBinding;
import org.pridevex.libretorrent.binding.PiecesPageBindingImpl;
import org.pridevex.libretorrent.binding.DetailTorrentBinding;
import org.pridevex.libretorrent.binding.TrackerListBinding;
import org.pridevex.libretorrent.binding.FeedsBinding;
import org.pridevex.libretorrent.binding.FeedItemsBinding;
import org.pridevex.libretorrent.binding.TorrentListBinding;
import org.pridevex.libretorrent.binding.FeedRowBinding;
import org.pridevex.libretorrent.binding.ItemFeedItemsListBinding;
import org.pridevex.libretorrent.binding.ItemLogListBinding;
import org.pridevex.libretorrent.binding.ItemPeersListBinding;
import org.pridevex.libretorrent.binding.ItemTorrentContentFileBinding;
import org.pridevex.libretorrent.binding.ItemTorrentDownloadableFileBinding;
import org.pridevex.libretorrent.binding.ItemTorrentListBinding;
import org.pridevex.libretorrent.binding.ItemTrackersListBinding;

/**
 * Instances hold no state of their own; all lookup data lives in the static LAYOUT_IDS table.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys must be unique and above zero, because SparseIntArray.get returns 0 for an absent ID and
   * getDataBinder treats 0 as not handled here. The capacity 30 matches the 30 entries below. A
   * new layout needs both a put with the next key, 31, and a matching case in the switch.
   */
  private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(30);
  static {
    // Keys follow the layout names in alphabetical order; only the pairing of each key with its
    // switch case matters for lookup.
    LAYOUT_IDS.put(R.layout.activity_add_torrent, 1);
    LAYOUT_IDS.put(R.layout.activity_filemanager_dialog, 2);
    LAYOUT_IDS.put(R.layout.activity_log, 3);
    LAYOUT_IDS.put(R.layout.add_torrent_info, 4);
    LAYOUT_IDS.put(R.layout.detail_torrent_appbar, 5);
    LAYOUT_IDS.put(R.layout.dialog_add_feed_channel, 6);
    LAYOUT_IDS.put(R.layout.dialog_add_link, 7);
    LAYOUT_IDS.put(R.layout.dialog_create_torrent, 8);
    LAYOUT_IDS.put(R.layout.dialog_error, 9);
    LAYOUT_IDS.put(R.layout.dialog_log_filter, 10);
    LAYOUT_IDS.put(R.layout.fragment_add_torrent_files, 11);
    LAYOUT_IDS.put(R.layout.fragment_add_torrent_info, 12);
    LAYOUT_IDS.put(R.layout.fragment_detail_torrent, 13);
    LAYOUT_IDS.put(R.layout.fragment_detail_torrent_files, 14);
    LAYOUT_IDS.put(R.layout.fragment_detail_torrent_info, 15);
    LAYOUT_IDS.put(R.layout.fragment_detail_torrent_peer_list, 16);
    LAYOUT_IDS.put(R.layout.fragment_detail_torrent_pieces, 17);
    LAYOUT_IDS.put(R.layout.fragment_detail_torrent_state, 18);
    LAYOUT_IDS.put(R.layout.fragment_detail_torrent_tracker_list, 19);
    LAYOUT_IDS.put(R.layout.fragment_feed, 20);
    LAYOUT_IDS.put(R.layout.fragment_feed_items, 21);
    LAYOUT_IDS.put(R.layout.fragment_main, 22);
    LAYOUT_IDS.put(R.layout.item_feed_channel_list, 23);
    LAYOUT_IDS.put(R.layout.item_feed_items_list, 24);
    LAYOUT_IDS.put(R.layout.item_log_list, 25);
    LAYOUT_IDS.put(R.layout.item_peers_list, 26);
    LAYOUT_IDS.put(R.layout.item_torrent_content_file, 27);
    LAYOUT_IDS.put(R.layout.item_torrent_downloadable_file, 28);
    LAYOUT_IDS.put(R.layout.item_torrent_list, 29);
    LAYOUT_IDS.put(R.layout.item_trackers_list, 30);
  }

  /**
   * Builds a binding for a single root view, or returns null when the layout ID is not in the
   * table.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent mapper, View view, int layoutId) {
    // For example, R.layout.dialog_error maps to 9, while any layout ID not put above maps to 0
    // and falls through to the final return null.
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for known layouts, so a known layout whose root carries no tag throws
      // RuntimeException instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Keys 1 to 30 each have a case. With no default branch, a key added to LAYOUT_IDS without a
      // case would fall out of the switch to return null.
      switch(localizedLayoutId) {
        case  1: {
          // Tags take the form "folder/name_0": the resource folder the layout came from, the
          // layout name and a _0 suffix. Single-variant layouts accept only the plain "layout/"
          // folder, and matching uses exact String equality.
          if ("layout/activity_add_torrent_0".equals(tag)) {
            return new ActivityAddTorrentBinding(mapper, view);
          }
          // Any other tag, including a non-String object, ends here; the message names the layout
          // and echoes the tag received.
          throw new IllegalArgumentException("The tag for activity_add_torrent is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_filemanager_dialog_0".equals(tag)) {
            return new ActivityFilemanagerDialogBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for activity_filemanager_dialog is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/activity_log_0".equals(tag)) {
            return new ActivityLogBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for activity_log is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/add_torrent_info_0".equals(tag)) {
            return new AddTorrentInfoBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for add_torrent_info is invalid. Received: " + tag);
        }
        // detail_torrent_appbar exists in three folders, and the tag decides which of three
        // binding classes is built: sw600dp-land, plain, or large-land-notouch. The three tags
        // differ, so the order of these checks does not change the result; another folder variant
        // would need its own branch here.
        case  5: {
          if ("layout-sw600dp-land/detail_torrent_appbar_0".equals(tag)) {
            return new DetailTorrentAppbarSw600dpLandBinding(mapper, view);
          }
          if ("layout/detail_torrent_appbar_0".equals(tag)) {
            return new DetailTorrentAppbarBinding(mapper, view);
          }
          if ("layout-large-land-notouch/detail_torrent_appbar_0".equals(tag)) {
            return new DetailTorrentAppbarLargeLandBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for detail_torrent_appbar is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/dialog_add_feed_channel_0".equals(tag)) {
            return new DialogAddFeedChannelBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for dialog_add_feed_channel is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/dialog_add_link_0".equals(tag)) {
            return new DialogAddLinkBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for dialog_add_link is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/dialog_create_torrent_0".equals(tag)) {
            return new DialogCreateTorrentBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for dialog_create_torrent is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/dialog_error_0".equals(tag)) {
            return new DialogErrorBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for dialog_error is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/dialog_log_filter_0".equals(tag)) {
            return new DialogLogFilterBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for dialog_log_filter is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/fragment_add_torrent_files_0".equals(tag)) {
            return new FragmentAddTorrentFilesBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_add_torrent_files is invalid. Received: " + tag);
        }
        // Same three-folder pattern as case 5, for fragment_add_torrent_info. For example, the tag
        // "layout-large-land-notouch/fragment_add_torrent_info_0" builds
        // FragmentAddTorrentInfoLargeLandBinding.
        case  12: {
          if ("layout-sw600dp-land/fragment_add_torrent_info_0".equals(tag)) {
            return new FragmentAddTorrentInfoSw600dpLandBinding(mapper, view);
          }
          if ("layout/fragment_add_torrent_info_0".equals(tag)) {
            return new FragmentAddTorrentInfoBinding(mapper, view);
          }
          if ("layout-large-land-notouch/fragment_add_torrent_info_0".equals(tag)) {
            return new FragmentAddTorrentInfoLargeLandBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_add_torrent_info is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/fragment_detail_torrent_0".equals(tag)) {
            return new FragmentDetailTorrentBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_detail_torrent is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/fragment_detail_torrent_files_0".equals(tag)) {
            return new FragmentDetailTorrentFilesBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_detail_torrent_files is invalid. Received: " + tag);
        }
        // From here several binding class names do not follow the layout name:
        // fragment_detail_torrent_info builds TorrentInfoPageBinding. Search by the tag string
        // rather than by class name when tracing a layout.
        case  15: {
          if ("layout/fragment_detail_torrent_info_0".equals(tag)) {
            return new TorrentInfoPageBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_detail_torrent_info is invalid. Received: " + tag);
        }
        // fragment_detail_torrent_peer_list builds EmptyPeerListBinding.
        case  16: {
          if ("layout/fragment_detail_torrent_peer_list_0".equals(tag)) {
            return new EmptyPeerListBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_detail_torrent_peer_list is invalid. Received: " + tag);
        }
        // The class built here carries an Impl suffix, unlike the binding names in every other
        // case.
        case  17: {
          if ("layout/fragment_detail_torrent_pieces_0".equals(tag)) {
            return new PiecesPageBindingImpl(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_detail_torrent_pieces is invalid. Received: " + tag);
        }
        // fragment_detail_torrent_state builds DetailTorrentBinding, which is distinct from
        // FragmentDetailTorrentBinding in case 13.
        case  18: {
          if ("layout/fragment_detail_torrent_state_0".equals(tag)) {
            return new DetailTorrentBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_detail_torrent_state is invalid. Received: " + tag);
        }
        // Cases 19 to 21 map the tracker list, feed and feed items layouts to TrackerListBinding,
        // FeedsBinding and FeedItemsBinding.
        case  19: {
          if ("layout/fragment_detail_torrent_tracker_list_0".equals(tag)) {
            return new TrackerListBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_detail_torrent_tracker_list is invalid. Received: " + tag);
        }
        case  20: {
          if ("layout/fragment_feed_0".equals(tag)) {
            return new FeedsBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_feed is invalid. Received: " + tag);
        }
        case  21: {
          if ("layout/fragment_feed_items_0".equals(tag)) {
            return new FeedItemsBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_feed_items is invalid. Received: " + tag);
        }
        // fragment_main builds TorrentListBinding.
        case  22: {
          if ("layout/fragment_main_0".equals(tag)) {
            return new TorrentListBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_main is invalid. Received: " + tag);
        }
        // item_feed_channel_list builds FeedRowBinding; from case 24 on, the binding names match
        // their layout names again.
        case  23: {
          if ("layout/item_feed_channel_list_0".equals(tag)) {
            return new FeedRowBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_channel_list is invalid. Received: " + tag);
        }
        case  24: {
          if ("layout/item_feed_items_list_0".equals(tag)) {
            return new ItemFeedItemsListBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_items_list is invalid. Received: " + tag);
        }
        case  25: {
          if ("layout/item_log_list_0".equals(tag)) {
            return new ItemLogListBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for item_log_list is invalid. Received: " + tag);
        }
        case  26: {
          if ("layout/item_peers_list_0".equals(tag)) {
            return new ItemPeersListBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for item_peers_list is invalid. Received: " + tag);
        }
        case  27: {
          if ("layout/item_torrent_content_file_0".equals(tag)) {
            return new ItemTorrentContentFileBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for item_torrent_content_file is invalid. Received: " + tag);
        }
        case  28: {
          if ("layout/item_torrent_downloadable_file_0".equals(tag)) {
            return new ItemTorrentDownloadableFileBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for item_torrent_downloadable_file is invalid. Received: " + tag);
        }
        case  29: {
          if ("layout/item_torrent_list_0".equals(tag)) {
            return new ItemTorrentListBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for item_torrent_list is invalid. Received: " + tag);
        }
        // Highest key; it must stay in step with the last put in the static block.
        case  30: {
          if ("layout/item_trackers_list_0".equals(tag)) {
            return new ItemTrackersListBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for item_trackers_list is invalid. Received: " + tag);
        }
      }
    }
    // Reached for layout IDs absent from LAYOUT_IDS.
    return null;
  }

  /**
   * Multi-root variant: a null or empty array returns null. Otherwise only the tag is checked, and
   * every remaining path returns null, since no case here constructs a binding from several roots.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent mapper, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is examined; as in the single-view method, a null tag throws for
      // a known layout.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Builds a new one-element list on every call, holding a new androidx.databinding.library.baseAdapters.DataBinderMapperImpl. The
   * initial capacity of 1 fits that single entry.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
