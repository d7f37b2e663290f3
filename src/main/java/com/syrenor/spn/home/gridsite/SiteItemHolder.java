package com.syrenor.spn.home.gridsite;

import com.syrenor.dao.gen.GridSiteItem;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

/**
 * Grid cell holder that pairs a GridCellView with its GridSiteItem and updates the cell's icons
 * and visibility on every drag-state change. The info uses a not-null delegate, so it must be set
 * before the state changes or info is read.
 */
public final class SiteItemHolder extends DragGridView.CellHolder {
    private final ReadWriteProperty infoDelegate;
    private final GridCellView view;
    /**
     * Property reference that the delegate receives on each get and set of info.
     */
    static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(SiteItemHolder.class, "info", "getInfo()Lcom/syrenor/dao/gen/GridSiteItem;", 0))};

    public final GridCellView getItemView() {
        return this.view;
    }

    @Override
    public GridSiteItem getInfo() {
        // Throws IllegalStateException if read before setInfo has been called.
        return (GridSiteItem)this.infoDelegate.getValue(this, $$delegatedProperties[0]);
    }

    public void setInfo(GridSiteItem info) {
        Intrinsics.checkNotNullParameter(info, "<set-?>");
        this.infoDelegate.setValue(this, $$delegatedProperties[0], info);
    }

    @Override
    public DragGridView.DragState getState() {
        return super.getState();
    }

    @Override
    public void setState(DragGridView.DragState value) {
        Intrinsics.checkNotNullParameter(value, "value");
        super.setState(value);
        // True for every cell except the show-all cell.
        boolean notShowAllItem = (Intrinsics.areEqual("show_all_grid_item_tag", this.getInfo().getUrl()) ^ true);
        // The show-all cell never shows a delete icon, and its hot icon is hidden only in
        // DropState.
        if (!notShowAllItem) {
            this.view.setShowDeleteIcon(false);
            if(Intrinsics.areEqual(this.getState(), DragGridView.DragState.DropState.INSTANCE)) {
                this.view.setShowHotIcon(false);
            } else {
                this.view.setShowHotIcon(this.getInfo().getSpanY() == 1);
            }
        } else {
            GridCellView cellView = this.view;
            boolean showDelete=false;
            // Other cells show the delete icon while dropping or dragging. The hot icon appears
            // only outside those states and only for cells with a vertical span of 1.
            if(!Intrinsics.areEqual(this.getState(), DragGridView.DragState.DropState.INSTANCE) && !Intrinsics.areEqual(this.getState(), DragGridView.DragState.DraggingState.INSTANCE)) {
                showDelete = false;
            } else {
                showDelete=true;
            }

            cellView.setShowDeleteIcon(showDelete);

            if(Intrinsics.areEqual(this.getState(), DragGridView.DragState.DropState.INSTANCE)) {
                this.view.setShowHotIcon(false);
            } else if(Intrinsics.areEqual(this.getState(), DragGridView.DragState.DraggingState.INSTANCE)) {
                this.view.setShowHotIcon(false);
            } else {
                this.view.setShowHotIcon(this.getInfo().getSpanY() == 1);
            }
        }

        if (Intrinsics.areEqual("add_more_grid_item_tag", this.getInfo().getUrl())) {
            // The add cell is VISIBLE (0) only in IdleState and INVISIBLE (4) otherwise, so it
            // keeps its layout space during edits.
            this.view.setVisibility(Intrinsics.areEqual(this.getState(), DragGridView.DragState.IdleState.INSTANCE) ? 0 : 4);
        }

    }

    public SiteItemHolder(GridCellView view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        this.view = view;
        // Starts unset; the first setInfo call happens in GridSiteAdapter.updateHolder.
        this.infoDelegate = Delegates.INSTANCE.notNull();
    }
}
