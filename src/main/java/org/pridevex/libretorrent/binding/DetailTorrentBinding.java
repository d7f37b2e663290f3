/*
 * Fills the stat text views of the torrent detail screen from the TorrentDetailState held by the
 * view model. A setter or a property change on the state only ORs bits into dirtyFlags and
 * requests a rebind. executeBindings later takes those bits and recomputes just the groups they
 * touch: the basic info group, the peers and transfer group, and the pieces text. A missing view
 * model, state or info object yields zeros, so the formatters still produce text for every view. A
 * full rebind also sets the scroll view's bottom padding.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.BR;
import org.pridevex.libretorrent.core.model.data.AdvancedTorrentInfo;
import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.core.model.data.metainfo.TorrentMetaInfo;
import org.pridevex.libretorrent.core.utils.SizeFormatter;
import org.pridevex.libretorrent.core.utils.TorrentFormatter;
import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel;
import org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailState;

/**
 * Binds the TorrentDetailState held in the view model's detailState to the detail screen's stat
 * views. Each group of views is rewritten only when one of its dirty bits is set, so an update to
 * one kind of info leaves the other groups alone.
 */
public class DetailTorrentBinding extends TorrentStatsBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null, so no view is looked up by id; mapBindings collects all 12 views without an id table.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    /*
     * Dirty bits: 0x1 state object, 0x2 view model, 0x4 torrent info,
     * 0x8 advanced info, 0x10 meta info, 0x20 full rebind.
     */
    private long dirtyFlags = -1L;
    /**
     * This is the root view, taken from bindings[0]. It is kept here because the superclass takes
     * only the stat text views, and executeBindings pads this view.
     */
    @NonNull
    private final NestedScrollView scrollView;

    /**
     * mapBindings collects 12 views from the root into an array. Index 0 is the scroll view and
     * indices 1 to 11 are the stat values, which the private constructor then casts.
     */
    public DetailTorrentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private DetailTorrentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The super call receives the eleven text views in the parameter order of
        // TorrentStatsBinding, not in index order. It passes 1 as the count of observed objects,
        // which is the TorrentDetailState registered as local field 0.
        super(bindingComponent, root, 1, (TextView) bindings[5], (TextView) bindings[8], (TextView) bindings[11],
                (TextView) bindings[4], (TextView) bindings[3], (TextView) bindings[10], (TextView) bindings[9],
                (TextView) bindings[2], (TextView) bindings[7], (TextView) bindings[1], (TextView) bindings[6]);
        // Clears each view's tag once the view has been found. The root keeps a reference to this
        // binding through setRootTag below.
        statValue1.setTag(null);
        statValue10.setTag(null);
        statValue11.setTag(null);
        statValue2.setTag(null);
        statValue3.setTag(null);
        scrollView = (NestedScrollView) bindings[0];
        scrollView.setTag(null);
        statValue4.setTag(null);
        statValue5.setTag(null);
        statValue6.setTag(null);
        statValue7.setTag(null);
        statValue8.setTag(null);
        statValue9.setTag(null);
        setRootTag(root);
        // Schedules the first full bind, so the views are filled before any setter is called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags instead of ORing them. Bit 0x20 alone selects every group in
            // executeBindings, because each mask it tests (0x27, 0x2b, 0x3b, 0x3f) includes 0x20.
            dirtyFlags = 32L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Returns true while any bit is set, including the -1 start value before invalidateAll
            // runs.
            if (dirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void setViewModel(@Nullable DetailTorrentViewModel ViewModel) {
        // viewModel is the inherited field that executeBindings reads.
        this.viewModel = ViewModel;
        synchronized (this) {
            // Bit 0x2 falls in all three group masks, so a new view model refreshes every stat
            // group. It does not refresh the padding, which needs 0x20.
            dirtyFlags |= 2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the registered TorrentDetailState, is observed. Any other id is
        // ignored, and a false return triggers no rebind.
        if (localFieldId != 0) {
            return false;
        }
        return onChangeTorrentState((TorrentDetailState) object, fieldId);
    }

    private boolean onChangeTorrentState(TorrentDetailState TorrentState, int fieldId) {
        // BR._all means the whole object changed. It sets bit 0x1, which every mask includes, so
        // all groups refresh.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 1L;
                return true;
            }
        }
        // Each specific property sets one bit. torrentInfo (0x4) matches only mask 0x27,
        // advancedTorrentInfo (0x8) matches 0x2b and 0x3b, and torrentMetaInfo (0x10) matches only
        // 0x3b.
        if (fieldId == BR.torrentInfo) {
            synchronized (this) {
                dirtyFlags |= 4L;
                return true;
            }
        }
        if (fieldId == BR.advancedTorrentInfo) {
            synchronized (this) {
                dirtyFlags |= 8L;
                return true;
            }
        }
        if (fieldId == BR.torrentMetaInfo) {
            synchronized (this) {
                dirtyFlags |= 0x10L;
                return true;
            }
        }
        // Any other property of the state returns false and leaves the flags unchanged.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reads and clears the flags in one locked step. A change that arrives while the views are
        // being written then sets fresh bits for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        DetailTorrentViewModel viewModel = this.viewModel;
        String etaText;
        String speedText;
        String leechersText;
        String seedsText;
        double availability;
        String piecesText;
        String receivedText;
        String sentText;
        long dateAdded;
        double shareRatio;
        String progressText;
        // 0x3f covers every bit. If no bit is set, all texts stay null and the guards below write
        // no view.
        if ((0x3fL & dirtyFlags) != 0L) {
            TorrentDetailState torrentState;
            if (viewModel != null) {
                torrentState = viewModel.detailState;
            } else {
                torrentState = null;
            }
            // Points the observation at the current state object, so a detailState from a newly
            // set view model is watched and its changes reach onFieldChange.
            updateRegistration(0, torrentState);
            // Basic info group, entered on bit 0x4 or on any broad bit. Example: flags 0x4 enter
            // here but fail the 0x3b test, so only eta, progress, speed and date are recomputed
            // and written.
            if ((dirtyFlags & 0x27L) != 0L) {
                TorrentInfo info;
                if (torrentState != null) {
                    info = torrentState.getTorrentInfo();
                } else {
                    info = null;
                }
                int progress;
                long receivedBytes;
                long uploadSpeed;
                long downloadSpeed;
                long totalBytes;
                long eta;
                // With no state or no info, every value is zero and the formatters still run, so
                // the views show formatted zeros.
                if (info != null) {
                    receivedBytes = info.getReceivedBytes();
                    progress = info.getProgress();
                    uploadSpeed = info.getUploadSpeed();
                    downloadSpeed = info.getDownloadSpeed();
                    totalBytes = info.getTotalBytes();
                    dateAdded = info.getDateAdded();
                    eta = info.getEta();
                } else {
                    uploadSpeed = 0L;
                    downloadSpeed = 0L;
                    eta = 0L;
                    dateAdded = 0L;
                    receivedBytes = 0L;
                    totalBytes = 0L;
                    progress = 0;
                }
                speedText = TorrentFormatter.formatSpeed(getRoot().getContext(), downloadSpeed, uploadSpeed);
                progressText = TorrentFormatter.formatProgress(getRoot().getContext(), receivedBytes, totalBytes,
                        progress);
                etaText = TorrentFormatter.formatEta(getRoot().getContext(), eta);
            } else {
                dateAdded = 0L;
                speedText = null;
                progressText = null;
                etaText = null;
            }
            // Bits 0x8 and 0x10 both require advancedInfo and metaInfo, because the pieces text
            // combines downloadedPieces from the first with numPieces and pieceLength from the
            // second.
            if ((dirtyFlags & 0x3bL) != 0L) {
                AdvancedTorrentInfo advancedInfo;
                TorrentMetaInfo metaInfo;
                if (torrentState != null) {
                    advancedInfo = torrentState.getAdvancedTorrentInfo();
                    metaInfo = torrentState.getTorrentMetaInfo();
                } else {
                    metaInfo = null;
                    advancedInfo = null;
                }
                // Peer and transfer stats skip a meta-only change. With flags 0x10 this block is
                // passed over, and only statValue4 is written at the end.
                if ((dirtyFlags & 0x2bL) != 0L) {
                    int totalLeechers;
                    int totalSeeds;
                    long totalSentBytes;
                    int leechers;
                    int seeds;
                    long totalReceivedBytes;
                    if (advancedInfo != null) {
                        totalLeechers = advancedInfo.totalLeechers;
                        totalSeeds = advancedInfo.totalSeeds;
                        totalSentBytes = advancedInfo.totalSentBytes;
                        availability = advancedInfo.availability;
                        leechers = advancedInfo.leechers;
                        shareRatio = advancedInfo.shareRatio;
                        seeds = advancedInfo.seeds;
                        totalReceivedBytes = advancedInfo.totalReceivedBytes;
                    } else {
                        leechers = 0;
                        seeds = 0;
                        totalReceivedBytes = 0L;
                        totalLeechers = 0;
                        totalSeeds = 0;
                        totalSentBytes = 0L;
                        availability = 0.0;
                        shareRatio = 0.0;
                    }
                    sentText = SizeFormatter.formatSize(getRoot().getContext(), totalSentBytes);
                    // Leechers and seeds share one template. It is filled with leechers then
                    // totalLeechers, or with seeds then totalSeeds.
                    leechersText = statValue3.getResources()
                            .getString(R.string.torrent_peers_template,
                            Integer.valueOf(leechers), Integer.valueOf(totalLeechers));
                    seedsText = statValue6.getResources()
                            .getString(R.string.torrent_peers_template,
                            Integer.valueOf(seeds), Integer.valueOf(totalSeeds));
                    receivedText = SizeFormatter.formatSize(getRoot().getContext(), totalReceivedBytes);
                } else {
                    leechersText = null;
                    seedsText = null;
                    receivedText = null;
                    sentText = null;
                    availability = 0.0;
                    shareRatio = 0.0;
                }
                // downloadedPieces is read even when 0x2b is clear, because the pieces text needs
                // it on a meta-only change.
                int downloadedPieces = advancedInfo != null ? advancedInfo.downloadedPieces : 0;
                int pieceLength;
                int numPieces;
                if (metaInfo != null) {
                    pieceLength = metaInfo.pieceLength;
                    numPieces = metaInfo.numPieces;
                } else {
                    numPieces = 0;
                    pieceLength = 0;
                }
                piecesText = TorrentFormatter.formatPieces(getRoot().getContext(), downloadedPieces, numPieces,
                        pieceLength);
            } else {
                piecesText = null;
                leechersText = null;
                seedsText = null;
                receivedText = null;
                sentText = null;
                availability = 0.0;
                shareRatio = 0.0;
            }
        } else {
            piecesText = null;
            leechersText = null;
            seedsText = null;
            speedText = null;
            receivedText = null;
            progressText = null;
            sentText = null;
            etaText = null;
            dateAdded = 0L;
            availability = 0.0;
            shareRatio = 0.0;
        }
        // Each write guard repeats the mask used for its computation. A view is therefore touched
        // only when its values were computed, and the null texts from the else branches are never
        // written.
        if ((dirtyFlags & 0x27L) != 0L) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(statValue1, etaText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(statValue2, progressText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(statValue8, speedText);
            // formatDate and formatDouble take the view and set its text themselves rather than
            // returning a string.
            TorrentFormatter.formatDate(statValue9, dateAdded, (String) null);
        }
        if ((0x2bL & dirtyFlags) != 0L) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(statValue10, sentText);
            TorrentFormatter.formatDouble(statValue11, availability, 0);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(statValue3, leechersText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(statValue5, receivedText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(statValue6, seedsText);
            TorrentFormatter.formatDouble(statValue7, shareRatio, 0);
        }
        // The padding depends only on resources, so it is set only on a full rebind. The bottom
        // padding equals fab_size plus fab_margin.
        if ((0x20L & dirtyFlags) != 0L) {
            NestedScrollView scrollView = this.scrollView;
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(scrollView,
                    scrollView.getResources().getDimension(R.dimen.fab_size)
                    + this.scrollView.getResources().getDimension(R.dimen.fab_margin));
        }
        // statValue4 gets the pieces text on bit 0x8 or 0x10 as well as on the broad bits,
        // matching the 0x3b block above.
        if ((dirtyFlags & 0x3bL) != 0L) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(statValue4, piecesText);
        }
    }
}
