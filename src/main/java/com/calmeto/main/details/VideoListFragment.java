/*
 * Shows a dialog anchored to the bottom of the screen with one row per string in items, marking
 * the row at selectedIndex and optionally showing an icon per row. The caller supplies data
 * through updateItems and setIconResIds, either before or after showing. Rows are built in
 * onViewCreated, or at once when the count changes while the view exists. Tapping a row reports
 * its index to the OnItemSelectListener when it differs from the current selection, then
 * dismisses. show adds the dialog under a tag made from the instance's own string form.
 */
package com.calmeto.main.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.common.unit.AppHelper;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description   列表选择
 */
public class VideoListFragment extends DialogFragment {
    private ViewGroup itemContainer;

    private int largeMargin;
    private int smallMargin;
    private int horizontalMargin;
    /**
     * Each row's tag holds its index, set in populateItems, and tapping the already selected row
     * only dismisses. Any exception, such as a row without an Integer tag, is printed, and the
     * dialog then stays open.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                if (itemSelectListener != null) {
                    int index = (int) v.getTag();
                    if (selectedIndex != index) {

                        itemSelectListener.select(index);
                    }
                }

                dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private List<String> items = new ArrayList<>();
    private List<Integer> iconResIds;

    private int selectedIndex = 0;

    private OnItemSelectListener itemSelectListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless dialog styled by CustomDialog; onStart then sizes the window.
        setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pins the window to the bottom with a transparent background and the AnimaDialogAdd
        // animations, at full display width and a height that wraps the rows.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.AnimaDialogAdd);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics d = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(d); // 获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = d.widthPixels; // 宽度设置为屏幕宽度
        p.height = d.heightPixels;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_video_details_list, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        itemContainer = view.findViewById(R.id.rootView);
        horizontalMargin = AppHelper.dip2px(itemContainer.getContext(), 24);
        largeMargin = AppHelper.dip2px(itemContainer.getContext(), 32);
        smallMargin = AppHelper.dip2px(itemContainer.getContext(), 16);

        populateItems();
    }

    private void populateItems() {
        // A null or empty list does nothing and leaves any existing rows in place.
        if (items == null || items.size() <= 0) {
            return;
        }

        itemContainer.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Inflates one row per item straight into the container; each row layout's root has to
            // be a FrameLayout for the cast below.
            View.inflate(itemContainer.getContext(), R.layout.dialog_video_details_list_item, itemContainer);
        }

        int i = 0;
        for (String s : items) {
            FrameLayout child = (FrameLayout) itemContainer.getChildAt(i);
            child.setTag(i);
            child.setOnClickListener(itemClickListener);

            TextView tv = child.findViewById(R.id.subtitle);
            // The selected row gets orange text and a light tinted background; every other row
            // gets black text, no background and a hidden icon.
            if (selectedIndex == i) {
                tv.setTextColor(0xffff6d00);
                child.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);

                child.setBackground(AppHelper.createColorDrawable(0xffe8eaf6, 0));
            } else {
                child.findViewById(R.id.image).setVisibility(View.GONE);
                child.setBackground(null);
                tv.setTextColor(Color.BLACK);

            }
            tv.setText(s);

            try {
                // With an icon list, every row's icon is made visible again, including ones hidden
                // above. An error looking up the index or resource is printed, and the loop goes
                // on to the next row.
                if (iconResIds != null) {
                    ImageView view = child.findViewById(R.id.image);
                    view.setVisibility(View.VISIBLE);
                    view.setImageDrawable(ContextCompat.getDrawable(getContext(), iconResIds.get(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            i++;
        }
    }

    public void setIconResIds(List<Integer> iconResIds) {
        this.iconResIds = iconResIds;
    }

    /**
     * Stores the list and the selection, which wait for onViewCreated if no view exists yet. After
     * that, rows are rebuilt only when the item count changes, so a list of equal length keeps its
     * current rows and highlight.
     */
    public void updateItems(List<String> itemNames, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.items = itemNames;
        if (itemContainer != null) {
            if (itemContainer.getChildCount() != items.size()) {
                populateItems();
            }
        }
    }

    /**
     * Removes the rows but keeps items, so a later updateItems with a non-empty list sees a count
     * change and rebuilds them.
     */
    public void clearItems() {
        if (itemContainer != null) {
            itemContainer.removeAllViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The tag argument is ignored. The dialog is added only if it is not yet added and no fragment
     * holds this instance's tag. commitAllowingStateLoss lets this run after the host saved its
     * state, and any exception is printed instead of thrown.
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            String instanceTag = "" + this;
            if (!isAdded() && fm.findFragmentByTag(instanceTag) == null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(this, instanceTag);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setOnItemSelectListener(OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public interface OnItemSelectListener {
        void select(int index);
    }
}
