/*
 * Hosts a search fragment in a full-size RelativeLayout appended to a root view. show replaces a
 * fresh fragment into that layout, zeroes the root's bottom margin and hides the MainActivity home
 * content; hide reverses these steps, removes the fragment and clears the layout. The root's
 * original bottom margin is held in a field between the two calls.
 */
package com.syrenor.spn.home.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.syrenor.process.MainActivity;
import com.syrenor.spn.home.FragmentSearch;
import com.common.unit.ui.Logger;

import free.speedvpn.video.downloader.R;

public class SearchContainer {
    private FragmentSearch searchFragment;
    private ViewGroup fragmentContainer;
    private ViewGroup rootView;
    private Context context;
    private int savedBottomMargin;

    public SearchContainer(Context context, ViewGroup root) {
        // With a null argument no layout is built and every field stays null, so isShowing returns
        // false.
        if (context == null || root == null) return;
        RelativeLayout rl = new RelativeLayout(context);
        // The fixed id lets show place the fragment with replace(R.id.rlContainer, ...).
        rl.setId(R.id.rlContainer);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);
        root.addView(rl);
        this.fragmentContainer = rl;
        this.rootView = root;
        this.context = context;
    }

    public void show(FragmentActivity activity) {
        try {

            // A fragment left from an earlier show is hidden first, which restores the margin and
            // the home content.
            if (fragmentContainer.getChildCount() > 0) {
                if (searchFragment != null && searchFragment.isAdded()) {
                    hide(activity);
                }
            }
            Logger.d("mtest", "showSearchFragment  viewContainer: " + fragmentContainer + "  parent :" + fragmentContainer.getParent() + " vRoot: " + rootView);

            // 保存 rootView 的 bottomMargin
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            if (params != null) {
                // The margin is saved only when no fragment is tracked, so a repeat show does not
                // overwrite the original margin with the 0 set below.
                if (searchFragment == null) {
                    savedBottomMargin = params.bottomMargin;
                }
                params.bottomMargin = 0;
            }

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).getHomeRoot().getHomeContentView().getView().setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Layout or cast failures are only logged, so the fragment is still shown.
            e.printStackTrace();
        }

        searchFragment = new FragmentSearch();
        searchFragment.setFinishListener(new FragmentSearch.FinishListener() {
            @Override
            public void onFinish() {
                // Hides first, then tells the search controller; a non-MainActivity host fails the
                // cast inside try and skips that step.
                hide(searchFragment.requireActivity());
                try {
                    ((MainActivity) activity).getHomeRoot().getSearchController().onSearchFinished();
                } catch (Exception e) {
                }
            }
        });
        // commitAllowingStateLoss still commits after the activity's state has been saved.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.rlContainer, searchFragment).commitAllowingStateLoss();
        Logger.d("mtest", " showSearchFragment end viewContainer.getChildCount(): " + fragmentContainer.getChildCount());
    }


    public void hide(FragmentActivity activity) {
        if (activity == null || searchFragment == null) return;

        try {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            if (params != null) {
                params.bottomMargin = savedBottomMargin;
            }

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).getHomeRoot().getHomeContentView().getView().setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
        fragmentContainer.removeAllViews();
        // Clearing the reference makes isShowing false and lets the next show save the margin
        // again.
        searchFragment = null;
    }

    public boolean isShowing() {
        if (fragmentContainer == null) return false;
        if (searchFragment == null) return false;
        return fragmentContainer.getChildCount() > 0;
    }
}
