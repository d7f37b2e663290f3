/*
 * Binds the my-file screen with no bound data. The public constructor maps the view tree into 22
 * slots: slot 0 is the root LinearLayout, found by its layout tag, and slots 1 to 21 come from
 * viewsWithIds. The private constructor casts twenty-one of them into the base-class fields in its
 * own order and keeps the root so it can clear its tag. invalidateAll sets one dirty bit and
 * executeBindings clears it without touching any view.
 */
package com.calmeto.main.start.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.syrenor.spn.downwebvideo.AlphaNOClickLinear;
import com.syrenor.spn.downwebvideo.DragView;
import com.calmeto.main.view.YtbViewPager;
import com.google.android.material.tabs.TabLayout;

import free.speedvpn.video.downloader.R;

public class MyFileBindingImpl extends AbstractMyFileBinding  {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        // Each id's slot feeds one base field. For example, R.id.my_file_edit_done is slot 21 and
        // becomes editDoneButton, while R.id.mDragView is slot 12 and becomes dragView. A new
        // entry needs the mapBindings count raised to cover its slot.
        viewsWithIds.put(R.id.my_file_toolbar, 1);
        viewsWithIds.put(R.id.tabs, 2);
        viewsWithIds.put(R.id.my_file_container, 3);
        viewsWithIds.put(R.id.container_ad_native_file, 4);
        viewsWithIds.put(R.id.view_pager, 5);
        viewsWithIds.put(R.id.fab_container, 6);
        viewsWithIds.put(R.id.mDragView_bg, 7);
        viewsWithIds.put(R.id.mDragView_Content_out, 8);
        viewsWithIds.put(R.id.mDragView_Content, 9);
        viewsWithIds.put(R.id.text_link, 10);
        viewsWithIds.put(R.id.text_file, 11);
        viewsWithIds.put(R.id.mDragView, 12);
        viewsWithIds.put(R.id.my_file_normal_bottom_bar, 13);
        viewsWithIds.put(R.id.my_file_storage, 14);
        viewsWithIds.put(R.id.my_file_edit, 15);
        viewsWithIds.put(R.id.my_file_edit_bottom_bar, 16);
        viewsWithIds.put(R.id.my_file_select_all, 17);
        viewsWithIds.put(R.id.my_file_pause_all, 18);
        viewsWithIds.put(R.id.my_file_resume_all, 19);
        viewsWithIds.put(R.id.my_file_delete_select, 20);
        viewsWithIds.put(R.id.my_file_edit_done, 21);
    }

    private final LinearLayout rootLayout;

    private long dirtyFlags = -1L;

    public MyFileBindingImpl(DataBindingComponent bindingComponent, View view) {
        // 22 is one more than the highest slot in viewsWithIds, so every listed slot fits in the
        // array.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 22, includedLayouts, viewsWithIds));
    }
    private MyFileBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order. For example,
        // slot 4 comes first as the container FrameLayout, and slot 5, the YtbViewPager, comes
        // last.
        super(bindingComponent, view, 0
                , (FrameLayout) bindings[4]
                , (FrameLayout) bindings[6]
                , (DragView) bindings[12]
                , (View) bindings[7]
                , (AlphaNOClickLinear) bindings[9]
                , (FrameLayout) bindings[8]
                , (RelativeLayout) bindings[3]
                , (ImageView) bindings[20]
                , (TextView) bindings[15]
                , (LinearLayout) bindings[16]
                , (TextView) bindings[21]
                , (LinearLayout) bindings[13]
                , (ImageView) bindings[18]
                , (ImageView) bindings[19]
                , (ImageView) bindings[17]
                , (TextView) bindings[14]
                , (Toolbar) bindings[1]
                , (TabLayout) bindings[2]
                , (TextView) bindings[11]
                , (TextView) bindings[10]
                , (YtbViewPager) bindings[5]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This class uses bit 0x1 for the pending pass, while the other screen bindings use
            // 0x2.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int i, Object object, int fieldId) {
        switch (i) {
            default:
                return false;
        }
    }

    /**
     * Nothing is bound, so the pass only clears the flags and hasPendingBindings turns false.
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

}
