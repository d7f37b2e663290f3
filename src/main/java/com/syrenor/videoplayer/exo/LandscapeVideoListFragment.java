/*
 * A borderless dialog pinned to the top-right that lists text rows, each with an optional icon,
 * and reports the index of the tapped row. The caller passes the rows and the selected index
 * through setItems, sets a listener with setOnSelectListener, then calls show. onViewCreated
 * builds the rows via refreshItems. A tap on a row calls the listener only when it differs from
 * the current selection, and always dismisses the dialog. A touch that no row consumes reaches the
 * root view and also dismisses it.
 */
package com.syrenor.videoplayer.exo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrenor.videoplayer.R;
import com.common.unit.AppHelper;
import com.common.unit.DebugConfig;

import java.util.ArrayList;
import java.util.List;

public class LandscapeVideoListFragment extends DialogFragment{
    /**
     * show ignores this tag and uses the instance's string form instead.
     */
    public static String tag = LandscapeVideoListFragment.class.getName();
    /**
     * Starts as an empty list, so refreshItems does nothing when setItems was never called.
     */
    private List<String> items = new ArrayList<>();
    private List<Integer> iconResIds;
    /**
     * Index of the highlighted row. It is set only by setItems, and a tap does not change it.
     */
    private int selectedIndex;
    private LandscapeVideoListFragment.OnSelectListener selectListener;
    private ViewGroup contentContainer;
    private int iconMargin;
    private int rowPadding;
    private int dividerSpacing;
    /**
     * Each row's tag holds its index, set in refreshItems. The listener fires only for a different
     * index, and the dialog is dismissed on every tap, even when no listener is set.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (selectListener != null) {
                    // A missing or non-Integer tag throws here; the exception is printed and the
                    // dialog stays open.
                    int index = (int) v.getTag();
                    if(selectedIndex!=index){
                        selectListener.select(index);
                    }
                }
                dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog_b);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is anchored to the top right with a slide animation and a transparent
        // background. The width first set from the display is overwritten below. The height is the
        // display height plus 48dp.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.RIGHT | Gravity.TOP);
        window.setWindowAnimations(R.style.AnimaDialogRightAdd);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels + AppHelper.dpToPx(getContext(), 48);
        // The final width is 144dp doubled, so 288dp; at a density of 3 that is 864 px.
        lp.width = AppHelper.dpToPx(getContext(), 48*3) * 2;
        window.setAttributes(lp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs before onStart, so this MATCH_PARENT layout is replaced by the
        // attributes that onStart sets.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must come before the dialog's content view is set, which happens as soon
        // as this view is created. Calling it after the content is set throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.video_player_speed_choose_layout_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Rows have click listeners and consume their own touches, so only an ACTION_DOWN that
        // lands outside the rows reaches here and closes the dialog.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dismissAllowingStateLoss();
                    return true;
                }
                return false;
            }
        });
        contentContainer = (ViewGroup) view.findViewById(R.id.content);
        // 46dp of padding above and below the list.
        contentContainer.setPadding(0, AppHelper.dpToPx(contentContainer.getContext(), 46), 0, AppHelper.dpToPx(contentContainer.getContext(), 46));
        dividerSpacing = AppHelper.dpToPx(contentContainer.getContext(), 24);
        rowPadding = AppHelper.dpToPx(contentContainer.getContext(), 32);
        iconMargin = AppHelper.dpToPx(contentContainer.getContext(), 16);
        refreshItems();
    }

    private void refreshItems() {
        // A null or empty list returns early and leaves any rows already shown in place.
        if(items==null || items.size()<=0){
            return;
        }
        // Two passes: the first inflates one row per item and attaches it to the container, and
        // the second walks the children by position. Because removeAllViews runs first, child i
        // always matches item i.
        contentContainer.removeAllViews();
        for (String item : items) {
            View.inflate(contentContainer.getContext(), R.layout.dialog_video_details_list_item, contentContainer);
        }
        int i = 0;
        for (String item : items) {
            // The cast requires the root of the row layout to be a FrameLayout.
            FrameLayout view = (FrameLayout) contentContainer.getChildAt(i);
            view.setTag(i);
            view.setOnClickListener(itemClickListener);

            TextView textView = view.findViewById(R.id.subtitle);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textView.getLayoutParams();
            // A 56dp left margin keeps the text clear of the icon area.
            lp.leftMargin = AppHelper.dpToPx(contentContainer.getContext(), 56);

            // The selected row gets the highlight text color and a filled background. Other rows
            // get white text, no background and a hidden image, but the icon block below makes the
            // image visible again for every row whenever iconResIds is set.
            if(selectedIndex == i){
                textView.setTextColor(0xffff6d00);
                view.setBackground(AppHelper.createBackground(0xffffffff, 0));
            }else{
                textView.setTextColor(0xffffffff);
                view.findViewById(R.id.image).setVisibility(View.GONE);
                view.setBackground(null);
            }
            textView.setText(item);
            try {
                if(iconResIds!=null){
                    ImageView imageView = view.findViewById(R.id.image);
                    imageView.setVisibility(View.VISIBLE);
                    // If iconResIds is shorter than items, the lookup throws. The exception is
                    // printed and the loop continues with the image already made visible.
                    imageView.setBackgroundResource(iconResIds.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            i++;
        }
    }

    /**
     * The rows are rebuilt right away only when the view exists and the row count changes. A list
     * of the same size, or only a new selection, is drawn the next time onViewCreated runs.
     */
    public void setItems(List<String> items, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.items = items;
        if(contentContainer!=null && items!=null && contentContainer.getChildCount()!=this.items.size()){
            refreshItems();
        }
    }

    /**
     * Only the row views are removed; items and selectedIndex are kept.
     */
    public void clearItems() {
        if(contentContainer!=null){
            contentContainer.removeAllViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Uses this object's string form as the tag and ignores the tag argument. The transaction
        // is skipped when already added or when findFragmentByTag finds that tag. rootView is set only in
        // onViewCreated; if it is still null here, the exception is caught and printed.
        try {
            String dialogTag = "" + this;
            if (!isAdded() && manager.findFragmentByTag(dialogTag) == null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this,dialogTag);
                // commitAllowingStateLoss lets show run even after the host has saved its state,
                // but the dialog is then not restored with that state.
                ft.commitAllowingStateLoss();
                int[] xy = new int[2];
                rootView.getLocationOnScreen(xy);
                DebugConfig.log("LandscapeVideoListFragment-onLayout-xy[1]->"+xy[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures, sizes and lays out exactly like ScrollView; the overrides only log the values they
     * receive.
     */
    public static class TopMatchScrollView extends ScrollView {
        public TopMatchScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            // Logs the width mode by name, using the three MeasureSpec modes.
            DebugConfig.log(
                    "LandscapeVideoListFragment-onSizeChanged-widthMode->"+widthMode+"-widthSize->"+widthSize+
                            "-widthSize->"+((widthMode==MeasureSpec.UNSPECIFIED)?"UNSPECIFIED":((widthMode==MeasureSpec.EXACTLY?"EXACTLY":"AT_MOST")))
            );
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            DebugConfig.log(
            "LandscapeVideoListFragment-onSizeChanged-w->"+w+"-h->"+h+"-144dp->"+AppHelper.dpToPx(getContext(), 48*3)
            );
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            int[] xy = new int[2];
            getLocationOnScreen(xy);
            DebugConfig.log("LandscapeVideoListFragment-onLayout-t->"+t+"-xy[1]->"+xy[1]);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives the position of the tapped row within the list passed to setItems.
     */
    public interface OnSelectListener {
        void select(int index);
    }

    public void setOnSelectListener(LandscapeVideoListFragment.OnSelectListener listener) {
        this.selectListener = listener;
    }
}
