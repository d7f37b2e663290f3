/*
 * Grid adapter for GridSiteView that keeps its own item list as the model, reads the DAO session
 * from the view's current listener and updates the view's dot indicator on page changes. The list
 * starts empty and is filled by GridSiteView after construction.
 */
package com.syrenor.spn.home.gridsite;

import android.content.Context;
import android.view.View;

import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

public final class GridSiteViewAdapter extends GridSiteAdapter {
    final List initialItems;
    /**
     * GridSiteView clears and refills this list when it builds the grid and on every later change.
     */
    private final ArrayList<GridSiteItem> items;
    final GridSiteView gridSiteView;
    final DragGridView dragGridView;

    @Override
    public ArrayList<GridSiteItem> getMGridSiteModel() {
        return this.items;
    }

    @Override
    public DaoSession getDao() {
        // Read on every call, so after rebindSession the new session is returned.
        return this.gridSiteView.getSessionListener().getSession();
    }

    @Override
    public void onItemSwapped(int total, int page) {
        DotIndicatorView indicator = this.gridSiteView.getDotIndicator();
        // A page view is logged with a one-based page number when there is no indicator or the
        // page differs from the indicator's selection; page 0 is sent as "1".
        if (indicator == null || indicator.getCurSelected() != page) {
            AnalyticsFacade.logEventFull(
                    AppContextHolder.getContext(), "sdj_homebcard", "show", "homepage", String.valueOf(page + 1));
        }

        // With fewer than two pages the indicator is hidden, in line with DotIndicatorView drawing
        // nothing below two dots.
        if (total < 2) {
            indicator = this.gridSiteView.getDotIndicator();
            if (indicator != null) {
                indicator.setVisibility(View.GONE);
            }
        } else {
            indicator = this.gridSiteView.getDotIndicator();
            if (indicator != null) {
                indicator.setVisibility(View.VISIBLE);
            }
        }

        indicator = this.gridSiteView.getDotIndicator();
        if (indicator != null) {
            indicator.setDotTotal(total);
            indicator.setCurSelected(page);
        }
    }


    GridSiteViewAdapter(DragGridView dragGridView, Context context, DragGridView gridView, GridSiteView gridSiteView, List initialItems) {
        super(context, gridView);
        this.dragGridView = dragGridView;
        this.gridSiteView = gridSiteView;
        this.initialItems = initialItems;
        this.items = new ArrayList<>();
    }
}
