/*
 * A horizontal popup holding seven fixed text items from its layout. addItem maps an actionId to
 * one of them, sets its text, makes it visible and routes its clicks to onClick. onClick passes
 * the tag's actionId to the listener and then posts dismiss. Callers can call hideAllItems, add
 * the items they want, then showAt or showAnchored. showAtLocation and the four-argument
 * showAsDropDown apply the theme colors and background before showing. Outside touches dismiss the
 * menu only while outsideDismissEnabled is true.
 */
package com.syrenor.spn.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrenor.base.AppLog;
import com.syrenor.util.DisplayUtils;

import free.speedvpn.video.downloader.R;

/**
 * 上下文菜单。
 */

public class UrlContextMenu extends PopupWindow implements View.OnClickListener {

    /**
     * Changes the touch-interceptor check and the window's outside-touchable flag together.
     */
    public void setOutsideDismissEnabled(boolean outsideDismissEnabled) {
        this.outsideDismissEnabled = outsideDismissEnabled;
        setOutsideTouchable(outsideDismissEnabled);
    }

    private boolean outsideDismissEnabled = true;

    private LayoutInflater inflater;

    private TextView copyAllItem;
    private TextView copySelectedItem;
    private TextView cutItem;
    private TextView pasteItem;
    private TextView selectItem;
    private TextView pasteAndGoItem;
    private TextView translateItem;

    private OnMenuItemClickListener listener;
    private Object extra;

    private Context mContext;


    public UrlContextMenu(final Context context) {
        super(context);

        mContext = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.horizontal_popup_window, null);
        setContentView(contentView);

        copyAllItem = (TextView) contentView.findViewById(R.id.url_menu_item_copy_all);
        copySelectedItem = (TextView) contentView.findViewById(R.id.url_menu_item_copy_selected);
        cutItem = (TextView) contentView.findViewById(R.id.url_menu_item_cut);
        pasteItem = (TextView) contentView.findViewById(R.id.url_menu_item_paste);
        selectItem = (TextView) contentView.findViewById(R.id.url_menu_item_select);
        pasteAndGoItem = (TextView) contentView.findViewById(R.id.url_menu_item_paste_and_go);
        translateItem = (TextView) contentView.findViewById(R.id.url_menu_item_translate);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setTouchable(true);
        setOutsideTouchable(true);
        // Not focusable, so the window underneath keeps input focus while the menu is shown.
        setFocusable(false);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Even with dismissal disabled, outside events are not consumed, because the
                // listener returns false.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && outsideDismissEnabled) {
                    AppLog.i("ymt", "ACTION_OUTSIDE");
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        update();
    }

    /**
     * When false, addItem with action 9 hides the translate item instead of showing it.
     */
    boolean translateEnabled = true;

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only ids 0-4, 8 and 9 match an item; any other id is ignored. The boxed actionId stored as
     * the tag is what onClick reads back.
     */
    public void addItem(int textRes, int actionId) {
        switch (actionId) {
            case 0:
                pasteItem.setTag(actionId);
                pasteItem.setText(textRes);
                pasteItem.setVisibility(View.VISIBLE);
                pasteItem.setOnClickListener(this);
                break;

            case 1:
                pasteAndGoItem.setTag(actionId);
                pasteAndGoItem.setText(textRes);
                pasteAndGoItem.setVisibility(View.VISIBLE);
                pasteAndGoItem.setOnClickListener(this);
                break;

            case 2:
                selectItem.setTag(actionId);
                selectItem.setText(textRes);
                selectItem.setVisibility(View.VISIBLE);
                selectItem.setOnClickListener(this);
                break;

            case 3:
                copySelectedItem.setTag(actionId);
                copySelectedItem.setText(textRes);
                copySelectedItem.setVisibility(View.VISIBLE);
                copySelectedItem.setOnClickListener(this);
                break;

            case 4:
                copyAllItem.setTag(actionId);
                copyAllItem.setText(textRes);
                copyAllItem.setVisibility(View.VISIBLE);
                copyAllItem.setOnClickListener(this);
                break;

            case 8:
                cutItem.setTag(actionId);
                cutItem.setText(textRes);
                cutItem.setVisibility(View.VISIBLE);
                cutItem.setOnClickListener(this);
                break;

            case 9:
                if (translateEnabled) {
                    translateItem.setTag(actionId);
                    translateItem.setText(textRes);
                    translateItem.setVisibility(View.VISIBLE);
                    translateItem.setOnClickListener(this);
                } else {
                    translateItem.setVisibility(View.GONE);
                }

                break;

        }
    }

    /**
     * GONE collapses the items out of the row. Each keeps its text and listener, so addItem must
     * be called again to show it.
     */
    public void hideAllItems() {
        copyAllItem.setVisibility(View.GONE);
        copySelectedItem.setVisibility(View.GONE);
        cutItem.setVisibility(View.GONE);
        pasteItem.setVisibility(View.GONE);
        selectItem.setVisibility(View.GONE);
        pasteAndGoItem.setVisibility(View.GONE);
        translateItem.setVisibility(View.GONE);
    }

    /**
     * Always uses the left-side animation and no edge check; mContext must be an Activity.
     */
    public void showAt(int x, int y) {
        if (((Activity) mContext).isFinishing()) {
            return;
        }
        if (isShowing()) {
            dismiss();
        }

        setAnimationStyle(R.style.popwindow_anim_style_left);
        showAtLocation(((Activity) mContext).getWindow().getDecorView(),
                Gravity.LEFT | Gravity.TOP, x, y);
    }

    /**
     * The x from computeAnchorPosition is not used: x is the anchor's screen x when xOff is
     * negative, otherwise xOff. y gets 34dp added when needShowBtn is true; at density 3 a
     * computed y of 400 becomes 502.
     */
    public void showAnchored(View anchor, int xOff, boolean needShowBtn) {
        if (mContext instanceof Activity) {
            if (((Activity) mContext).isFinishing()) {
                return;
            }
        }
        if (isShowing()) {
            dismiss();
        }

        try {
            int[] location = UrlContextMenu.computeAnchorPosition(anchor, getContentView());
            int[] anchorLocation = new int[2];
            anchor.getLocationOnScreen(anchorLocation);
            int x = xOff < 0 ? anchorLocation[0] : xOff;
            int btnHeight = needShowBtn ? DisplayUtils.dpToPx(mContext, 34.0F) : 0;
            showAtLocation(anchor, Gravity.START | Gravity.TOP, x, location[1] + btnHeight);
        } catch (Exception ex) {
            AppLog.e("CustomPopupWindow", "pop显示位置异常：" + ex.getMessage());
            // 如果上面的方法出错，则在anchor的左下角显示。
            this.showAsDropDown(anchor, 0, 0);
        }

    }

    /**
     * 计算弹出窗口的位置。
     */
    private static int[] computeAnchorPosition(final View anchor,
                                               final View contentView) {
        // Places the menu below the anchor if it fits, otherwise above it, right-aligned to the
        // screen width. Example: screen height 1920 and content height 120; an anchor at y 300
        // with height 100 leaves 1520 below, so y = 400. At y 1800 only 20 is left, so the menu
        // goes above at 1800-120 = 1680.
        int[] loc = new int[2];
        int[] anchorLoc = new int[2];

        anchor.getLocationOnScreen(anchorLoc);
        int anchorHeight = anchor.getHeight();

        int screenHeight = DisplayUtils.getLongSideByOrientation(anchor
                .getContext());
        int screenWidth = DisplayUtils.getShortSideByOrientation(anchor
                .getContext());

        // The content is measured with no size limits so that its natural height and width can be
        // read before showing.
        contentView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        int contentHeight = contentView.getMeasuredHeight();

        int contentWidth = contentView.getMeasuredWidth();

        boolean onTop = (screenHeight - anchorLoc[1] - anchorHeight) < contentHeight;

        if (onTop) {
            loc[0] = screenWidth - contentWidth;
            loc[1] = anchorLoc[1] - contentHeight;
        } else {
            loc[0] = screenWidth - contentWidth;
            loc[1] = anchorLoc[1] + anchorHeight;
        }

        return loc;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        applyTheme(false);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        applyTheme(false);
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    /**
     * Every item gets the g1_d text color and the pressed-state background, and the window gets
     * the day shadow background.
     */
    public void applyTheme(boolean isNight) {
        int textColor = mContext.getResources().getColor(R.color.g1_d);

        copyAllItem.setTextColor(textColor);
        copySelectedItem.setTextColor(textColor);
        cutItem.setTextColor(textColor);
        pasteItem.setTextColor(textColor);
        selectItem.setTextColor(textColor);
        pasteAndGoItem.setTextColor(textColor);
        translateItem.setTextColor(textColor);

        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.collect_menubg_shadow_day));

        int res = R.drawable.common_item_press_bg_d;
        copyAllItem.setBackgroundResource(res);
        copySelectedItem.setBackgroundResource(res);
        cutItem.setBackgroundResource(res);
        pasteItem.setBackgroundResource(res);
        selectItem.setBackgroundResource(res);
        pasteAndGoItem.setBackgroundResource(res);
        translateItem.setBackgroundResource(res);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag must be the Integer set by addItem, since it is unboxed without a check.
            int actionId = (Integer) v.getTag();
            listener.onMenuItemClick(actionId, extra);
        }

        // Dismissal is posted so that it runs after the click handling returns.
        getContentView().post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
