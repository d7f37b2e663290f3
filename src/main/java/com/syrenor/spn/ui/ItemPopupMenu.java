/*
 * A vertical popup menu whose ListView shows an internal list of MenuItem rows through the adapter
 * field. Callers add rows with addItem or addItemWithIcon, register an OnMenuItemClickListener,
 * then call showAt with window coordinates. showAt shortens the list when it would run past the
 * usable screen height, and shows the popup to the left of x when it would pass the right edge. A
 * row tap reports its actionId and extra to the listener at once and dismisses the popup 50 ms
 * later. sInstance is set at the end of showAt and cleared in dismiss.
 */
package com.syrenor.spn.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrenor.util.DisplayUtils;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

public class ItemPopupMenu extends PopupWindow implements android.view.View.OnClickListener {
    /**
     * Points at the last menu shown by showAt; dismiss resets it to null.
     */
    private static ItemPopupMenu sInstance;
    private LayoutInflater inflater;
    private List<MenuItem> items = new ArrayList<MenuItem>();
    private int width;

    private OnMenuItemClickListener listener;
    private Object extra;

    private Context mContext;
    private ListView listView;

    /**
     * Taken from DisplayUtils' short and long screen sides; showAt uses them as the horizontal and
     * vertical limits.
     */
    private int screenWidth;
    private int screenHeight;

    private int itemHeight;

    /**
     * 间距，上边
     */
    private int padTop;

    /**
     * 间距，下边
     */
    private int padBottom;

    /**
     * Subtracted from the usable height in showAt unless the device has a permanent menu key;
     * showAtWithoutBottomBar sets it to 0.
     */
    private int bottomBarHeight; // 底部工具栏高度

    // 设置弹出位置的最小x值
    private int minX = 0;

    /**
     * The default width comes from the custom_pop_menu_width dimension.
     */
    public ItemPopupMenu(Context context) {
        this(context, (int) context.getResources().getDimension(R.dimen.custom_pop_menu_width));

    }

    public ItemPopupMenu(Context context, int width) {
        super(context);
        // With a null context the constructor stops after super, so the view, list and sizes stay
        // unset.
        if (context == null) {
            return;
        }

        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_window, null);
        setContentView(contentView);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));

        this.width = width;

        screenWidth = DisplayUtils.getShortSideByOrientation(context);
        screenHeight = DisplayUtils.getLongSideByOrientation(context);

        setWidth(this.width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        itemHeight = (int) (context.getResources().getDimension(R.dimen.pop_item_height));
        // The paddings are converted from dp; at density 2, 7dp is 14 px and 11dp is 22 px, and
        // getHeight adds both.
        padTop = DisplayUtils.dpToPx(context, 7.0F);
        padBottom = DisplayUtils.dpToPx(context, 11.0F);
        bottomBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height);

        minX = 0;


        listView = (ListView) contentView.findViewById(R.id.list_content);
        listView.setDividerHeight(0);
        // The adapter field is already built here, because field initializers run after super()
        // and before the rest of the constructor body.
        listView.setAdapter(adapter);
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        // A touch outside the window dismisses the menu and is consumed; other events pass
        // through.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void setBottomBarHeight(int height) {
        bottomBarHeight = height;
    }


    /**
     * Errors from the platform dismiss are swallowed, and sInstance is cleared either way.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
            setFocusable(false);
        } catch (Exception ex) {

        }

        sInstance = null;
    }


    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = items.get(position);

            // Rows between the first and last are always inflated fresh, so they keep the layout's
            // default background. Only the first and last rows may reuse convertView, and both get
            // their background set below. With 3 items, rows 0 and 2 may reuse a view and row 1
            // never does.
            if (convertView == null || (position > 0 && position < items.size() - 1)) {
                convertView = inflater.inflate(R.layout.pop_item, null);
            }

            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.menu_login_view_ripple);
            } else if (position == items.size() - 1) {
                convertView.setBackgroundResource(R.drawable.menu_item_bg_ripple_4dpbottom);
            }


            TextView textView = (TextView) convertView.findViewById(co.melvono.lib.strongswan.R.id.text);
            textView.setText(item.titleRes);
            if (item.iconRes != 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The tag carries the MenuItem so onClick can read its actionId.
            convertView.setTag(item);
            convertView.setOnClickListener(ItemPopupMenu.this);

            return convertView;
        }
    };

    /**
     * The height is computed from the rows, not measured: 3 rows of 48 px with paddings of 14 and
     * 22 give 3*48+14+22 = 180.
     */
    @Override
    public int getHeight() {
        return items.size() * itemHeight + padTop + padBottom;
    }

    public void addItem(int textRes, int actionId) {
        MenuItem item = new MenuItem();
        item.titleRes = textRes;
        item.actionId = actionId;
        items.add(item);

        adapter.notifyDataSetChanged();
    }

    public void addItemWithIcon(int textRes, int actionId, int iconRes) {
        MenuItem item = new MenuItem();
        item.titleRes = textRes;
        item.actionId = actionId;
        item.iconRes = iconRes;
        items.add(item);

        adapter.notifyDataSetChanged();
    }

    /**
     * mContext must be an Activity, because it is cast without a check.
     */
    public void showAt(int x, int y) {
        if (((Activity) mContext).isFinishing()) {
            return;
        }
        if (isShowing()) {
            dismiss();
        }
        // Example: screen 1920, bottom bar 96, so h = 1824; with y = 1700 and height 180, 1880 >
        // 1824, so the list is set to 1824-1700-14-22 = 88 px.
        int h = this.screenHeight;
        if (!ViewConfiguration.get(mContext).hasPermanentMenuKey()) {
            h = h - bottomBarHeight;
        }

        if (getHeight() + y > h) {
            listView.getLayoutParams().height = h - y - padTop - padBottom;
            listView.requestLayout();
        }

        try {
            if (minX != 0 && (x < minX)) {
                x = minX;
            }
            // If the menu would pass the right edge, it is placed to end at x. With screen 1080,
            // width 400 and x 800, 1200 > 1080, so it is shown at 400 with the right-side
            // animation.
            if (x + width + minX > screenWidth) {
                setAnimationStyle(R.style.popwindow_anim_style_right);
                setFocusable(true);
                showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, x - width - minX, y);
            } else {
                setAnimationStyle(R.style.popwindow_anim_style_left);
                setFocusable(true);
                showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, x, y);
            }
        } catch (Exception ex) {
        }

        // This runs even if showAtLocation threw and the exception was swallowed.
        sInstance = ItemPopupMenu.this;

        getContentView().setVisibility(View.VISIBLE);
    }

    public void showAtWithoutBottomBar(int x, int y) {
        setBottomBarHeight(0);
        showAt(x, y);

    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        // The listener runs first, and dismiss runs 50 ms later on the content view's queue.
        getContentView().postDelayed(new Runnable() {

            @Override
            public void run() {
                dismiss();

            }
        }, 50);
        MenuItem item = (MenuItem) v.getTag();
        if (listener != null) {
            listener.onMenuItemClick(item.actionId, extra);
        }
    }

    /**
     * iconRes 0 means the row has no icon; getView then clears the compound drawables.
     */
    public static final class MenuItem {
        int titleRes;
        int actionId;
        int iconRes = 0;
    }
}
