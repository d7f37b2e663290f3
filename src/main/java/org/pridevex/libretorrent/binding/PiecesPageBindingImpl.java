/*
 * Keeps the pieces page in sync with a DetailTorrentViewModel. setViewModel and property changes
 * on the model's detailState set bits in mDirtyFlags. executeBindings later reads the piece counts
 * to choose between the progress bar and the piece map, and to build the info text. Observed slot
 * 0 follows the current detailState object, so onFieldChange receives its _all,
 * advancedTorrentInfo and torrentMetaInfo notifications. Bound values reach the views only in
 * executeBindings.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.BR;
import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.core.model.data.AdvancedTorrentInfo;
import org.pridevex.libretorrent.core.model.data.metainfo.TorrentMetaInfo;
import org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel;
import org.pridevex.libretorrent.ui.detailtorrent.TorrentDetailState;
import org.pridevex.libretorrent.ui.detailtorrent.pages.pieces.PiecesView;

public class PiecesPageBindingImpl extends PiecesPageBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Only the PiecesView is located by resource id, at slot 4; slots 0 to 3 hold the scroll
        // view root, the info text, the progress bar and the piece map layout.
        sViewsWithIds.put(R.id.piece_map, 4);
    }
    /**
     * Dirty bits: 0x1 whole detailState, 0x2 view model, 0x4 advancedTorrentInfo, 0x8
     * torrentMetaInfo, 0x10 full invalidation. The starting all-ones value is replaced in the
     * constructor.
     */
    private long mDirtyFlags = -1L;
    private final LinearLayout pieceMapLayout;

    private PiecesPageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves one observed-field slot, used for the detailState object.
        super(bindingComponent, root, 1
                , (ContentLoadingProgressBar) bindings[2]
                , (PiecesView) bindings[4]
                , (NestedScrollView) bindings[0]
                , (TextView) bindings[1]
        );
        this.progressBar.setTag(null);
        this.pieceMapLayout = (LinearLayout) bindings[3];
        this.pieceMapLayout.setTag(null);
        this.scrollView.setTag(null);
        this.piecesInfoText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public PiecesPageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only 0x10, yet every mask in executeBindings includes it, so one invalidation
            // recomputes visibility, text and padding.
            mDirtyFlags = 0x10L;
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
    public void setViewModel(DetailTorrentViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            // Bit 0x2 makes the next pass reread detailState from the new model;
            // notifyPropertyChanged reports the viewModel change to observers of this binding.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeTorrentState((TorrentDetailState) object, fieldId);
        }
        return false;
    }

    private boolean onChangeTorrentState(TorrentDetailState TorrentState, int fieldId) {
        // Maps the notified property to its dirty bit and returns true so a rebind is scheduled;
        // any other property id returns false and schedules nothing.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        } else if (fieldId == BR.advancedTorrentInfo) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == BR.torrentMetaInfo) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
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
            // Copy and clear under the lock, so changes flagged while binding runs stay set for
            // the following pass.
            mDirtyFlags = 0;
        }
        int torrentAdvancedInfoNumDownloadedPieces = 0;
        java.lang.String piecesInfoTextJavaLangObjectNull = null;
        int progressBarVisibility = 0;
        int pieceMapLayoutVisibility = 0;
        DetailTorrentViewModel torrentViewModel = this.viewModel;
        boolean torrentMetaInfoNumPiecesIsZero = false;
        AdvancedTorrentInfo torrentState_advancedTorrentInfo = null;
        TorrentDetailState torrentState = null;
        TorrentMetaInfo torrentState_torrentMetaInfo = null;
        int torrentMetaInfoPieceSize = 0;
        int torrentMetaInfoNumPieces = 0;

        // Mask 0x1f covers all five bits, so any change rereads the state and rebuilds the text.
        if ((dirtyFlags & 0x1fL) != 0) {
            if (torrentViewModel != null) {
                // read torrentViewModel.detailState
                torrentState = torrentViewModel.detailState;
            }
            // Re-points the slot-0 listener at the detailState the model holds now, so its
            // notifications arrive as localFieldId 0.
            updateRegistration(0, torrentState);


            if (torrentState != null) {
                // read torrentState.advancedTorrentInfo
                torrentState_advancedTorrentInfo = torrentState.getAdvancedTorrentInfo();
                // read torrentState.torrentMetaInfo
                torrentState_torrentMetaInfo = torrentState.getTorrentMetaInfo();
            }


            // Missing objects leave the counts at 0, so a state without metainfo yields numPieces
            // 0 and takes the loading branch below.
            if (torrentState_advancedTorrentInfo != null) {
                // read torrentState.advancedTorrentInfo.downloadedPieces
                torrentAdvancedInfoNumDownloadedPieces = torrentState_advancedTorrentInfo.downloadedPieces;
            }
            if (torrentState_torrentMetaInfo != null) {
                // read torrentState.torrentMetaInfo.numPieces
                torrentMetaInfoNumPieces = torrentState_torrentMetaInfo.numPieces;
                // read torrentState.torrentMetaInfo.pieceLength
                torrentMetaInfoPieceSize = torrentState_torrentMetaInfo.pieceLength;
            }
            // Mask 0x1b leaves out 0x4 because visibility depends only on numPieces, so an
            // advancedTorrentInfo update alone refreshes just the text. Example: numPieces 0 shows
            // the progress bar and hides the map; numPieces 1200 hides the bar and shows the map.
            if ((dirtyFlags & 0x1bL) != 0) {
                // read torrentState.torrentMetaInfo.numPieces == 0
                torrentMetaInfoNumPiecesIsZero = (torrentMetaInfoNumPieces) == (0);
                if (torrentMetaInfoNumPiecesIsZero) {
                    dirtyFlags |= 0x40L;
                    dirtyFlags |= 0x100L;
                } else {
                    dirtyFlags |= 0x20L;
                    dirtyFlags |= 0x80L;
                }


                // read torrentState.torrentMetaInfo.numPieces == 0 ? View.VISIBLE : View.GONE
                progressBarVisibility = torrentMetaInfoNumPiecesIsZero ? View.VISIBLE : View.GONE;
                // read torrentState.torrentMetaInfo.numPieces == 0 ? View.GONE : View.VISIBLE
                pieceMapLayoutVisibility = torrentMetaInfoNumPiecesIsZero ? View.GONE : View.VISIBLE;
            }


            // read TorrentFormatter.formatPieces(getRoot().getContext(), downloadedPieces, numPieces, pieceLength)
            piecesInfoTextJavaLangObjectNull = org.pridevex.libretorrent.core.utils.TorrentFormatter.formatPieces(getRoot().getContext(), torrentAdvancedInfoNumDownloadedPieces, torrentMetaInfoNumPieces, torrentMetaInfoPieceSize);
        }
        // Both visibilities come from one boolean, so after this block exactly one of the bar and
        // the map is visible.
        if ((dirtyFlags & 0x1bL) != 0) {

            this.progressBar.setVisibility(progressBarVisibility);
            this.pieceMapLayout.setVisibility(pieceMapLayoutVisibility);
        }
        // The padding is fab_size plus fab_margin and is applied only on invalidation, since no
        // model value feeds it.
        if ((0x10L & dirtyFlags) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(this.scrollView, this.scrollView.getResources().getDimension(R.dimen.fab_size) + this.scrollView.getResources().getDimension(R.dimen.fab_margin));
        }
        if ((dirtyFlags & 0x1fL) != 0) {

            // Set on any dirty bit, using counts that default to 0 when the state or its parts are
            // missing.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.piecesInfoText, piecesInfoTextJavaLangObjectNull);
        }
    }
}
