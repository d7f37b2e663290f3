/*
 * Keeps the torrent info page in sync with a DetailTorrentViewModel, whose detailInfo and
 * detailState objects are observed in slots 0 and 1. Their property notifications, setViewModel
 * and invalidateAll each set one bit in mDirtyFlags. executeBindings then rereads only the
 * properties whose mask overlaps the dirty bits and updates the matching views. The sequential
 * download check box is two-way: executeBindings pushes detailInfo's value into it, and an inverse
 * listener attached on full invalidation writes user toggles back through setSequentialDownload.
 * Metainfo fields that are zero or empty hide their whole row.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.BR;
import org.pridevex.libretorrent.R;

public class TorrentInfoPageBinding extends TorrentInfoPageBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Views reached only by resource id, in slots 15 to 20, get no bound values in this class;
        // they are handed to the base class like the rest.
        sViewsWithIds.put(R.id.edit_name_button, 15);
        sViewsWithIds.put(R.id.folder_chooser_button, 16);
        sViewsWithIds.put(R.id.layout_torrent_size_and_count, 17);
        sViewsWithIds.put(R.id.layout_torrent_added, 18);
        sViewsWithIds.put(R.id.header_comment, 19);
        sViewsWithIds.put(R.id.header_torrent_created_in_program, 20);
    }

    /**
     * Bit map: 0x1 detailInfo as a whole, 0x2 detailState as a whole, 0x4 view model, 0x8 name,
     * 0x10 sequentialDownload, 0x20 statusText, 0x40 torrentInfo, 0x80 freeSpace, 0x100 torrent,
     * 0x200 torrentMetaInfo, 0x400 full invalidation. The starting all-ones value is replaced in
     * the constructor.
     */
    private long mDirtyFlags = -1L;
    private final NestedScrollView scrollView;

    private TorrentInfoPageBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Count 2 reserves observed slots for detailInfo (0) and detailState (1); the array holds
        // 21 views, with the NestedScrollView root at index 0.
        super(bindingComponent, root, 2
                , (android.widget.TextView) bindings[12]
                , (android.widget.TextView) bindings[10]
                , (android.widget.TextView) bindings[8]
                , (android.widget.ImageButton) bindings[15]
                , (android.widget.TextView) bindings[6]
                , (android.widget.ImageButton) bindings[16]
                , (android.widget.TextView) bindings[5]
                , (android.widget.TextView) bindings[7]
                , (android.widget.TextView) bindings[19]
                , (android.widget.TextView) bindings[20]
                , (android.widget.LinearLayout) bindings[9]
                , (android.widget.LinearLayout) bindings[18]
                , (android.widget.LinearLayout) bindings[11]
                , (android.widget.LinearLayout) bindings[13]
                , (android.widget.LinearLayout) bindings[17]
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[2]
                , (android.widget.CheckBox) bindings[3]
                , (android.widget.TextView) bindings[4]
                , (android.widget.TextView) bindings[14]
        );
        // Clears the tag on each view that receives bound values, after mapBindings has placed it
        // in the array.
        this.commentText.setTag(null);
        this.creationDateText.setTag(null);
        this.dateAddedText.setTag(null);
        this.filesCountText.setTag(null);
        this.freeSpaceText.setTag(null);
        this.idText.setTag(null);
        this.creationDateLayout.setTag(null);
        this.commentLayout.setTag(null);
        this.createdByLayout.setTag(null);
        this.scrollView = (NestedScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.nameText.setTag(null);
        this.statusText.setTag(null);
        this.sequentialDownloadCheckBox.setTag(null);
        this.totalSizeText.setTag(null);
        this.createdByText.setTag(null);
        setRootTag(root);
        // Called once every view is stored, so the first pass has all its targets and can attach
        // the check box listener.
        invalidateAll();
    }

    public TorrentInfoPageBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 21 is the number of slots mapBindings fills, indices 0 to 20.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only 0x400, but every mask in executeBindings includes it, so one invalidation
            // rereads all properties, reapplies the padding and attaches the inverse listener.
            mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setViewModel(org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            // Bit 0x4 also sits in every read mask, so a new model refreshes every bound value on
            // the next pass and the listeners move to its detailInfo and detailState.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids match the updateRegistration slots in executeBindings: 0 for detailInfo,
        // 1 for detailState; any other id requests no rebind.
        switch (localFieldId) {
            case 0:
                return onChangeTorrentInfo((org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailInfo) object, fieldId);
            case 1:
                return onChangeTorrentState((org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailState) object, fieldId);
        }
        return false;
    }

    private boolean onChangeTorrentInfo(org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailInfo TorrentInfo, int fieldId) {
        // Turns a detailInfo notification into a dirty bit; returning true schedules a rebind,
        // while properties the page does not bind return false and cause none.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        } else if (fieldId == BR.name) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        } else if (fieldId == BR.sequentialDownload) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTorrentState(org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailState TorrentState, int fieldId) {
        // Same scheme for detailState; _all sets 0x2, which every state mask contains, so all
        // state-derived views refresh.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        } else if (fieldId == BR.statusText) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        } else if (fieldId == BR.torrentInfo) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        } else if (fieldId == BR.freeSpace) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        } else if (fieldId == BR.torrent) {
            synchronized (this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        } else if (fieldId == BR.torrentMetaInfo) {
            synchronized (this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Snapshot and clear under the lock; a notification arriving mid-pass sets fresh bits
            // and is handled by the next rebind.
            mDirtyFlags = 0;
        }
        java.lang.String torrentInfoName = null;
        int torrentMetaInfoCreationDateVisibleGone = 0;
        long torrentStateDateAdded = 0;
        java.lang.String torrentStateId = null;
        java.lang.String torrentStateTorrentInfoFiles = null;
        long torrentMetaInfoCreationDate = 0;
        org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel torrentViewModel = this.viewModel;
        java.lang.String torrentMetaInfoCreatedBy = null;
        long torrentStateTotalSize = 0;
        java.lang.String torrentMetaInfoComment = null;
        java.lang.String torrentStateStatusText = null;
        boolean torrentInfoSequentialDownload = false;
        int torrentMetaInfoCommentVisibleGone = 0;
        int torrentMetaInfoCreatedByVisibleGone = 0;
        long torrentStateFreeSpace = 0;
        boolean torrentMetaInfoCreationDateIsZero = false;
        boolean torrentMetaInfoCreatedByIsEmpty = false;
        org.pridevex.libretorrent.core.model.data.TorrentInfo torrentStateTorrentInfo = null;
        boolean torrentMetaInfoCommentIsEmpty = false;
        org.pridevex.libretorrent.core.model.data.metainfo.TorrentMetaInfo torrentStateTorrentMetaInfo = null;
        org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailInfo torrentInfo = null;
        org.pridevex.libretorrent.core.model.data.TorrentFile[] torrentStateTorrentInfoFiless = null;
        int torrentStateTorrentInfoFiless_length = 0;
        org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailState torrentState = null;
        org.pridevex.libretorrent.core.model.data.entity.Torrent torrentState_torrent = null;

        // Mask 0x7ff is the union of all eleven bits, so this read phase runs on any change.
        if ((dirtyFlags & 0x7ffL) != 0) {


            // Each read mask is the property's own bit plus 0x400, 0x4 and the owning object's
            // _all bit; 0x41d gathers the detailInfo ones, 0x1, 0x8 and 0x10.
            if ((dirtyFlags & 0x41dL) != 0) {
                if (torrentViewModel != null) {
                    // read torrentViewModel.detailInfo
                    torrentInfo = torrentViewModel.detailInfo;
                }
                // Re-points slot 0 at the model's current detailInfo, so its notifications arrive
                // as localFieldId 0.
                updateRegistration(0, torrentInfo);


                // Example: a name notification sets 0x8 only. 0x8 & 0x40d is nonzero, so the name
                // is read. 0x8 & 0x415 and 0x8 & 0x7e6 are zero, so sequentialDownload and the
                // whole state block are skipped. Only nameText is updated.
                if ((dirtyFlags & 0x40dL) != 0 && torrentInfo != null) {
                    // read torrentInfo.name
                    torrentInfoName = torrentInfo.getName();
                }
                if ((dirtyFlags & 0x415L) != 0 && torrentInfo != null) {
                    // read torrentInfo.sequentialDownload
                    torrentInfoSequentialDownload = torrentInfo.isSequentialDownload();
                }


            }
            // 0x7e6 gathers the detailState bits 0x2, 0x20, 0x40, 0x80, 0x100 and 0x200 together
            // with 0x4 and 0x400.
            if ((dirtyFlags & 0x7e6L) != 0) {
                if (torrentViewModel != null) {
                    // read torrentViewModel.detailState
                    torrentState = torrentViewModel.detailState;
                }
                // Slot 1 follows the current detailState in the same way.
                updateRegistration(1, torrentState);


                // Status text is reread under 0x426: its own bit, the state's _all bit, the model
                // bit and invalidation.
                if ((dirtyFlags & 0x426L) != 0 && torrentState != null) {
                    // read torrentState.statusText
                    torrentStateStatusText = torrentState.getStatusText();
                }
                // Total size and file count share the torrentInfo bit, so they are read and set
                // together.
                if ((dirtyFlags & 0x446L) != 0) {
                    if (torrentState != null) {
                        // read torrentState.torrentInfo
                        torrentStateTorrentInfo = torrentState.getTorrentInfo();
                    }


                    if (torrentStateTorrentInfo != null) {
                        // read torrentState.torrentInfo.totalBytes
                        torrentStateTotalSize = torrentStateTorrentInfo.getTotalBytes();
                        // read torrentState.torrentInfo.files
                        torrentStateTorrentInfoFiless = torrentStateTorrentInfo.getFiles();
                    }


                    // A missing torrentInfo or files array leaves the length at 0, so the count
                    // text becomes "0"; three files give "3".
                    if (torrentStateTorrentInfoFiless != null) {
                        // read torrentState.torrentInfo.files.length
                        torrentStateTorrentInfoFiless_length = torrentStateTorrentInfoFiless.length;
                    }


                    // read Integer.toString(torrentState.torrentInfo.files.length)
                    torrentStateTorrentInfoFiles = Integer.toString(torrentStateTorrentInfoFiless_length);
                }
                // Free space has its own bit, so it can change without rereading the torrent or
                // the metainfo.
                if ((dirtyFlags & 0x486L) != 0) {
                    if (torrentState != null) {
                        // read torrentState.freeSpace
                        torrentStateFreeSpace = torrentState.getFreeSpace();
                    }
                }
                // The torrent entity supplies both the id text and the date added, read together
                // under bit 0x100.
                if ((dirtyFlags & 0x506L) != 0) {
                    if (torrentState != null) {
                        // read torrentState.torrent
                        torrentState_torrent = torrentState.getTorrent();
                    }


                    if (torrentState_torrent != null) {
                        // read torrentState.torrent.id
                        torrentStateId = torrentState_torrent.id;
                        // read torrentState.torrent.dateAdded
                        torrentStateDateAdded = torrentState_torrent.dateAdded;
                    }
                }
                // Creation date, creator and comment all come from torrentMetaInfo and are shown
                // or hidden together under mask 0x606.
                if ((dirtyFlags & 0x606L) != 0) {
                    if (torrentState != null) {
                        // read torrentState.torrentMetaInfo
                        torrentStateTorrentMetaInfo = torrentState.getTorrentMetaInfo();
                    }


                    // With no metainfo the date stays 0 and both strings stay null, which
                    // TextUtils.isEmpty counts as empty, so all three rows become GONE. A non-zero
                    // date with an empty comment shows the date row and hides the comment row.
                    if (torrentStateTorrentMetaInfo != null) {
                        // read torrentState.torrentMetaInfo.creationDate
                        torrentMetaInfoCreationDate = torrentStateTorrentMetaInfo.creationDate;
                        // read torrentState.torrentMetaInfo.createdBy
                        torrentMetaInfoCreatedBy = torrentStateTorrentMetaInfo.createdBy;
                        // read torrentState.torrentMetaInfo.comment
                        torrentMetaInfoComment = torrentStateTorrentMetaInfo.comment;
                    }


                    // read (torrentState.torrentMetaInfo.creationDate) == (0)
                    torrentMetaInfoCreationDateIsZero = (torrentMetaInfoCreationDate) == (0);
                    // read TextUtils.isEmpty(torrentState.torrentMetaInfo.createdBy)
                    torrentMetaInfoCreatedByIsEmpty = android.text.TextUtils.isEmpty(torrentMetaInfoCreatedBy);
                    // read TextUtils.isEmpty(torrentState.torrentMetaInfo.comment)
                    torrentMetaInfoCommentIsEmpty = android.text.TextUtils.isEmpty(torrentMetaInfoComment);
                    if ((dirtyFlags & 0x606L) != 0) {
                        if (torrentMetaInfoCreationDateIsZero) {
                            dirtyFlags |= 0x4000L;
                        } else {
                            dirtyFlags |= 0x2000L;
                        }
                    }
                    if ((dirtyFlags & 0x606L) != 0) {
                        if (torrentMetaInfoCreatedByIsEmpty) {
                            dirtyFlags |= 0x1000L;
                        } else {
                            dirtyFlags |= 0x800L;
                        }
                    }
                    if ((dirtyFlags & 0x606L) != 0) {
                        if (torrentMetaInfoCommentIsEmpty) {
                            dirtyFlags |= 0x10000L;
                        } else {
                            dirtyFlags |= 0x8000L;
                        }
                    }


                    // read torrentState.torrentMetaInfo.creationDate == 0 ? View.GONE : View.VISIBLE
                    torrentMetaInfoCreationDateVisibleGone = torrentMetaInfoCreationDateIsZero ? android.view.View.GONE : android.view.View.VISIBLE;
                    // read TextUtils.isEmpty(torrentState.torrentMetaInfo.comment) ? View.GONE : View.VISIBLE
                    torrentMetaInfoCommentVisibleGone = torrentMetaInfoCommentIsEmpty ? android.view.View.GONE : android.view.View.VISIBLE;
                    // read TextUtils.isEmpty(torrentState.torrentMetaInfo.createdBy) ? View.GONE : View.VISIBLE
                    torrentMetaInfoCreatedByVisibleGone = torrentMetaInfoCreatedByIsEmpty ? android.view.View.GONE : android.view.View.VISIBLE;
                }
            }
        }
        // Each metainfo row's text and visibility are set in one block, so both come from the same
        // metainfo object.
        if ((0x606L & dirtyFlags) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.commentText, torrentMetaInfoComment);
            // formatDate takes the TextView itself rather than returning text for setText.
            org.pridevex.libretorrent.core.utils.TorrentFormatter.formatDate(this.creationDateText, torrentMetaInfoCreationDate);
            this.creationDateLayout.setVisibility(torrentMetaInfoCreationDateVisibleGone);
            this.commentLayout.setVisibility(torrentMetaInfoCommentVisibleGone);
            this.createdByLayout.setVisibility(torrentMetaInfoCreatedByVisibleGone);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.createdByText, torrentMetaInfoCreatedBy);
        }
        if ((0x506L & dirtyFlags) != 0) {

            org.pridevex.libretorrent.core.utils.TorrentFormatter.formatDate(this.dateAddedText, torrentStateDateAdded);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.idText, torrentStateId);
        }
        // File count is plain text, while the total size goes through formatFileSize with null as
        // its third argument.
        if ((0x446L & dirtyFlags) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.filesCountText, torrentStateTorrentInfoFiles);
            org.pridevex.libretorrent.core.utils.TorrentFormatter.formatFileSize(this.totalSizeText, torrentStateTotalSize, null);
        }
        if ((0x486L & dirtyFlags) != 0) {

            // Same formatter as the total size, but with the free_space string resource as the
            // third argument.
            org.pridevex.libretorrent.core.utils.TorrentFormatter.formatFileSize(this.freeSpaceText, torrentStateFreeSpace, this.freeSpaceText.getResources().getString(R.string.free_space));
        }
        // Runs only on full invalidation, because the padding (fab_size plus fab_margin) does not
        // depend on the model and the inverse listener is attached here alone.
        if ((0x400L & dirtyFlags) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(this.scrollView, this.scrollView.getResources().getDimension(R.dimen.fab_size) + this.scrollView.getResources().getDimension(R.dimen.fab_margin));
            // No plain OnCheckedChangeListener is passed, only the inverse listener, so a toggle
            // of the box runs sequentialDownloadCheckBoxandroidCheckedAttrChanged.onChange.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.sequentialDownloadCheckBox, (android.widget.CompoundButton.OnCheckedChangeListener) null, sequentialDownloadCheckBoxandroidCheckedAttrChanged);
        }
        if ((0x40dL & dirtyFlags) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, torrentInfoName);
        }
        if ((0x426L & dirtyFlags) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.statusText, torrentStateStatusText);
        }
        // Bits in 0x415 push detailInfo's sequentialDownload into the box; the reverse direction
        // is the inverse listener below.
        if ((0x415L & dirtyFlags) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.sequentialDownloadCheckBox, torrentInfoSequentialDownload);
        }
    }

    /**
     * Copies the box's checked state into viewModel.detailInfo.sequentialDownload. The field
     * initializer runs right after the superclass constructor, so the listener exists before the
     * constructor's invalidateAll schedules the first pass.
     */
    private androidx.databinding.InverseBindingListener sequentialDownloadCheckBoxandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.detailInfo.sequentialDownload
            boolean viewModelDetailInfoSequentialDownload = sequentialDownloadCheckBox.isChecked();
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel viewModel = TorrentInfoPageBinding.this.viewModel;
            // viewModel.detailInfo != null
            boolean viewModelDetailInfoJavaLangObjectNull = false;
            // viewModel.detailInfo
            org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailInfo viewModelDetailInfo = null;


            // If the model or its detailInfo is null, the toggle is dropped and nothing is
            // written.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelDetailInfo = viewModel.detailInfo;

                viewModelDetailInfoJavaLangObjectNull = (viewModelDetailInfo) != (null);
                if (viewModelDetailInfoJavaLangObjectNull) {




                    // Example: checking the box while a model with detailInfo is bound calls
                    // setSequentialDownload(true).
                    viewModelDetailInfo.setSequentialDownload(viewModelDetailInfoSequentialDownload);
                }
            }
        }
    };
}
