/*
 * Builds and runs a themed popup dialog. Its body is one kind of content: a plain message, a
 * message with a tip, a message with a toggle row, a list of check rows, an image, or a view
 * supplied by the caller. Its footer is either a negative/positive pair or a single neutral
 * button. A builder fills a private parameter holder, and create() hands that holder to the
 * dialog. fillContent inflates the layout, shows only the views the chosen type needs and wires
 * the click handlers; button handlers record a result code and dismiss, and onDismiss reports that
 * code with the current check states. applyBackground recolors views that fillContent looks up, so
 * it needs fillContent to have run first.
 */
package com.syrenor.spn.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrenor.util.DisplayUtils;
import com.syrenor.util.ThemeColors;

import free.speedvpn.video.downloader.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends PopupMenuBase {

    // 0: closed without a button, 1: negative, 2: positive, 3: neutral
    private int resultCode = 0;
    /**
     * Everything the builder collected. fillContent, every click handler and onDismiss read it on
     * each use rather than copying it, so changes made through the builder after create() still
     * show up here.
     */
    private MenuDialogParams params;

    private View rootLayout;
    private View dialogLayout;
    private TextView titleTv;
    private ScrollView contentScrollLayout;
    private TextView messageTipTv;
    private TextView messageTv;
    private TextView messageOptionTv;
    /**
     * Live state of the toggle row in MESSAGE_OPTION mode. It is seeded from
     * messageOption.checked, flipped on each tap, and read by both buttons, onDismiss and
     * applyBackground. For other types it stays false.
     */
    private boolean messageOptionChecked;
    private LinearLayout optionsLayout;
    /**
     * Rows in display order, so index i matches params.options index i; the states arrays passed
     * to listeners line up by that index. It is null unless the type is OPTIONS with a non-empty
     * list.
     */
    private List<CommonCheckItemView> checkItemViews;
    private LinearLayout imageLayout;
    private ImageView imageIv;
    private TextView imageTv;
    private LinearLayout customLayout;
    private TextView negativeTv;
    private TextView positiveTv;
    private TextView neutralTv;
    private View progressLayout;
    private ImageView progressIconIv;
    private ObjectAnimator loadingAnimator;
    private TextView progressDescTv;
    private View customMenuHorLine;
    private View customMenuVerLine;

    /**
     * The base class is built from the activity stored in params, so params must not be null.
     */
    public MenuDialog(MenuDialogParams params) {
        super(params.activity);
        this.params = params;
    }

    @Override
    public void fillContent(ViewGroup container) {
        // With a non-null container, View.inflate attaches the layout to the container and returns
        // the container, so the lookups below search inside it.
        View root = View.inflate(getContext(), R.layout.common_dialog_menu, container);

        rootLayout = root.findViewById(R.id.root_layout);
        dialogLayout = root.findViewById(R.id.dialog_layout);
        titleTv = root.findViewById(R.id.title_tv);
        contentScrollLayout = root.findViewById(R.id.content_scroll_layout);
        messageTipTv = root.findViewById(R.id.message_tip_tv);
        messageTv = root.findViewById(R.id.message_tv);
        messageOptionTv = root.findViewById(R.id.message_option_tv);
        optionsLayout = root.findViewById(R.id.options_layout);
        imageLayout = root.findViewById(R.id.image_layout);
        imageIv = root.findViewById(R.id.image_iv);
        imageTv = root.findViewById(R.id.image_tv);
        customLayout = root.findViewById(R.id.custom_layout);
        negativeTv = root.findViewById(R.id.negative_tv);
        positiveTv = root.findViewById(R.id.positive_tv);
        neutralTv = root.findViewById(R.id.neutral_tv);
        customMenuHorLine = root.findViewById(R.id.custom_menu_horline);
        customMenuVerLine = root.findViewById(R.id.custom_menu_verline);
        progressLayout = root.findViewById(R.id.progress_layout);
        progressIconIv = root.findViewById(R.id.progress_icon_iv);
        progressDescTv = root.findViewById(R.id.progress_desc_tv);

        // A null or empty title hides the title view entirely instead of leaving a blank line.
        if (!TextUtils.isEmpty(params.title)) {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(params.title);
        } else {
            titleTv.setVisibility(View.GONE);
        }

        // params.scrollHeight is a pixel value written straight into the existing LayoutParams.
        // Editing LayoutParams in place does not relayout on its own, hence requestLayout. A
        // fixed-height area keeps its scroll bar visible, while a free one lets it fade.
        if(params.scrollFixed) {
            contentScrollLayout.getLayoutParams().height = params.scrollHeight;
            contentScrollLayout.requestLayout();
            contentScrollLayout.setScrollbarFadingEnabled(false);
        } else {
            contentScrollLayout.setScrollbarFadingEnabled(true);
        }

        // Every body view starts hidden so only the branch below decides what shows. A type with
        // nothing to show, such as CUSTOM with a null view, leaves the body empty.
        hideAllContent();
        if (params.type == MenuType.MESSAGE || params.type == MenuType.MESSAGE_TIP || params.type == MenuType.MESSAGE_OPTION) {
            // The plain string wins when both it and the spannable message are set. If both are
            // empty, the message view stays hidden.
            if (!TextUtils.isEmpty(params.message)) {
                messageTv.setVisibility(View.VISIBLE);
                messageTv.setText(params.message);
                // The view's current extra spacing is kept and only the multiplier changes. The
                // builder's default maxLines of Integer.MAX_VALUE means no line limit.
                messageTv.setLineSpacing(messageTv.getLineSpacingExtra(), params.lineSpacingMultiplier);
                messageTv.setMaxLines(params.maxLines);
            } else if (!TextUtils.isEmpty(params.spannableMessage)) {
                messageTv.setVisibility(View.VISIBLE);
                messageTv.setText(params.spannableMessage);
                messageTv.setLineSpacing(messageTv.getLineSpacingExtra(), params.lineSpacingMultiplier);
                messageTv.setMaxLines(params.maxLines);
            }

            if (params.type == MenuType.MESSAGE_TIP) {
                if (!TextUtils.isEmpty(params.messageTip)) {
                    messageTipTv.setVisibility(View.VISIBLE);
                    messageTipTv.setText(params.messageTip);
                    // The message drops to 14sp only when a non-empty tip is actually shown above
                    // it.
                    messageTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            } else if (params.type == MenuType.MESSAGE_OPTION) {
                // The toggle row and its click handler exist only when a label is given; otherwise
                // messageOptionChecked keeps its false value.
                if (params.messageOption != null && !TextUtils.isEmpty(params.messageOption.label)) {
                    messageOptionTv.setVisibility(View.VISIBLE);
                    messageOptionTv.setText(params.messageOption.label);
                    // The toggle works on this local flag. The MenuItem passed in keeps its
                    // original checked value.
                    messageOptionChecked = params.messageOption.checked;
                    updateMessageOptionIcon(messageOptionChecked, isDarkMode());
                    messageOptionTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap flips the flag, redraws the icon, then reports the new
                            // value. For example, an item created with checked=true reports false
                            // on the first tap and true on the second.
                            messageOptionChecked = !messageOptionChecked;
                            updateMessageOptionIcon(messageOptionChecked, isDarkMode());
                            if (params.messageOption.listener != null) {
                                params.messageOption.listener.onChecked(MenuDialog.this, messageOptionChecked);
                            }
                        }
                    });
                }
            }
        } else if (params.type == MenuType.OPTIONS) {
            if (params.options != null && !params.options.isEmpty()) {
                optionsLayout.setVisibility(View.VISIBLE);
                // Clearing old rows and starting a fresh list keeps a repeated fill from stacking
                // duplicate rows.
                optionsLayout.removeAllViews();
                checkItemViews = new ArrayList<>();
                // Records whether a checked row has already been taken in single-choice mode. For
                // example, options checked [false, true, true] end up with only index 1 checked.
                boolean singleChecked = false;
                for (int i = 0; i < params.options.size(); i++) {
                    final CommonCheckItemView checkItem = new CommonCheckItemView(getContext());
                    final MenuItem item = params.options.get(i);
                    checkItem.setLaber(item.label);
                    if (params.singleChoice) {
                        // only the first checked item stays checked in single choice mode
                        if (!singleChecked && item.checked) {
                            checkItem.setCheckVisibility(View.VISIBLE);
                            checkItem.setCheckState(true);
                            singleChecked = true;
                        } else {
                            checkItem.setCheckState(false);
                        }
                    } else {
                        checkItem.setCheckState(item.checked);
                    }
                    // In single-choice mode, tapping an already checked row does nothing, so the
                    // selection can never drop to zero. Tapping another row clears every row and
                    // then checks the tapped one. In multi-choice mode a tap just toggles that
                    // row.
                    checkItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (params.singleChoice) {
                                if (!checkItem.getCheckState()) {
                                    for (CommonCheckItemView checkItem : checkItemViews) {
                                        checkItem.setCheckState(false);
                                    }
                                    checkItem.setCheckVisibility(View.VISIBLE);
                                    checkItem.setCheckState(true);
                                }
                            } else {
                                checkItem.setCheckState(!checkItem.getCheckState());
                            }
                        }
                    });
                    // Rows are full width and a fixed 48dp tall, with 24dp horizontal padding
                    // converted to pixels for the current display.
                    checkItem.setPadding(DisplayUtils.dpToPx(getContext(), 24f), 0, DisplayUtils.dpToPx(getContext(), 24f), 0);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 48f));
                    optionsLayout.addView(checkItem, lp);
                    checkItemViews.add(checkItem);
                }
            }
        } else if (params.type == MenuType.IMAGE) {
            // The image area is shown even when no bitmap or text was given, leaving those views
            // at their layout defaults.
            imageLayout.setVisibility(View.VISIBLE);
            if (params.image != null) {
                imageIv.setImageBitmap(params.image);
            }
            if (!TextUtils.isEmpty(params.imageText)) {
                imageTv.setText(params.imageText);
            }
        } else if (params.type == MenuType.CUSTOM) {
            if (params.customView != null) {
                customLayout.setVisibility(View.VISIBLE);
                customLayout.removeAllViews();
                // addView throws IllegalStateException if the supplied view already has a parent,
                // so a custom view can sit in only one dialog at a time.
                customLayout.addView(params.customView);
            }
        }

        // OPTION shows the negative/positive pair with the vertical divider between them. Any
        // other button type, such as CONFIRM, shows only the neutral button.
        if (params.buttonType == MenuButtonType.OPTION) {
            negativeTv.setVisibility(View.VISIBLE);
            positiveTv.setVisibility(View.VISIBLE);
            customMenuVerLine.setVisibility(View.VISIBLE);
            neutralTv.setVisibility(View.GONE);
            negativeTv.setText(params.negativeText);
            positiveTv.setText(params.positiveText);
            negativeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The negative path runs negativeListener first, then multiConfirmListener
                    // with the current states: one value in MESSAGE_OPTION, one per row in
                    // OPTIONS. Only then does it dismiss, so onDismiss reports code 1.
                    resultCode = 1;
                    if (params.negativeListener != null) {
                        params.negativeListener.onClick(negativeTv);
                    }
                    if (params.type == MenuType.MESSAGE_OPTION) {
                        if (params.multiConfirmListener != null) {
                            params.multiConfirmListener.onConfirm(messageOptionChecked);
                        }
                    } else if (params.type == MenuType.OPTIONS) {
                        if (params.multiConfirmListener != null && checkItemViews != null) {
                            // Snapshot of each row's check state, read in display order.
                            boolean states[] = new boolean[checkItemViews.size()];
                            for (int i = 0; i < checkItemViews.size(); i++) {
                                states[i] = checkItemViews.get(i).getCheckState();
                            }
                            params.multiConfirmListener.onConfirm(states);
                        }
                    }
                    dismiss(true);
                }
            });
            positiveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // positiveListener runs before the check listener, and it also runs when the
                    // check listener then keeps the dialog open.
                    if (params.positiveListener != null) {
                        params.positiveListener.onClick(positiveTv);
                    }
                    // the check listener returns true to keep the dialog open
                    boolean needCancel = false;
                    // positiveCheckListener is consulted only for MESSAGE_OPTION and OPTIONS; for
                    // every other type the positive button always closes.
                    if (params.type == MenuType.MESSAGE_OPTION) {
                        if (params.positiveCheckListener != null) {
                            needCancel |= params.positiveCheckListener.onMultiCheck(messageOptionChecked);
                        }
                    } else if (params.type == MenuType.OPTIONS) {
                        if (params.positiveCheckListener != null && checkItemViews != null) {
                            boolean states[] = new boolean[checkItemViews.size()];
                            for (int i = 0; i < checkItemViews.size(); i++) {
                                states[i] = checkItemViews.get(i).getCheckState();
                            }
                            needCancel |= params.positiveCheckListener.onMultiCheck(states);
                        }
                    }
                    // resultCode becomes 2 only when the dialog actually closes, so a tap that
                    // keeps it open leaves the previous code in place.
                    if (!needCancel) {
                        resultCode = 2;
                        dismiss(true);
                    }
                }
            });
        } else {
            // Single-button footer: only the neutral button is shown, and tapping it reports code
            // 3 to onDismiss.
            negativeTv.setVisibility(View.GONE);
            positiveTv.setVisibility(View.GONE);
            customMenuVerLine.setVisibility(View.GONE);
            neutralTv.setVisibility(View.VISIBLE);
            neutralTv.setText(params.neutralText);
            neutralTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resultCode = 3;
                    if (params.neutralListener != null) {
                        params.neutralListener.onClick(neutralTv);
                    }
                    dismiss(true);
                }
            });
        }

        // The builder leaves cancelable at false unless setCancelable(true) was called.
        setCancelable(params.cancelable);
    }

    @Override
    public void applyBackground(boolean isDarkMode) {
        super.applyBackground(isDarkMode);
        rootLayout.setBackgroundResource(isDarkMode ? R.drawable.popup_menu_bg_night : R.drawable.popup_menu_bg);
        titleTv.setTextColor(ThemeColors.textPrimary[isDarkMode ? 1 : 0]);
        setScrollBarThumb(contentScrollLayout, new ColorDrawable(ThemeColors.scrollThumb[isDarkMode ? 1 : 0]));
        messageTipTv.setTextColor(ThemeColors.textTip[isDarkMode ? 1 : 0]);
        messageTv.setTextColor(ThemeColors.textPrimary[isDarkMode ? 1 : 0]);
        messageOptionTv.setTextColor(ThemeColors.textPrimary[isDarkMode ? 1 : 0]);
        // Redraws the toggle icon for the current flag, so a theme change keeps the toggle's
        // checked state.
        updateMessageOptionIcon(messageOptionChecked, isDarkMode);
        if (checkItemViews != null) {
            for (CommonCheckItemView checkItemView : checkItemViews) {
                checkItemView.applyDayTheme();
            }
        }
        // In dark mode a MULTIPLY filter tints the image with the night-mode filter color.
        if (isDarkMode) {
            imageIv.setColorFilter(getContext().getResources().getColor(R.color.color_filter_for_night_mode), PorterDuff.Mode.MULTIPLY);
        }
        imageTv.setTextColor(ThemeColors.textSecondary[isDarkMode ? 1 : 0]);

        negativeTv.setTextColor(ThemeColors.textSecondary[isDarkMode ? 1 : 0]);
        setPositiveTextColor(params.positiveTextColor);
        neutralTv.setTextColor(getContext().getResources().getColor(isDarkMode ? R.color.g12_n : R.color.g12_d));
        progressDescTv.setTextColor(ThemeColors.textPrimary[isDarkMode ? 1 : 0]);
        progressIconIv.setImageResource(isDarkMode() ? R.drawable.abc_setting_loading_n : R.drawable.abc_setting_loading_d);
        customMenuHorLine.setBackground(new ColorDrawable(ThemeColors.divider[isDarkMode ? 1 : 0]));
        customMenuVerLine.setBackground(new ColorDrawable(ThemeColors.divider[isDarkMode ? 1 : 0]));
    }

    @Override
    public void onDismiss() {
        // Reports the result before the base class's dismissal work runs. For OPTIONS with three
        // rows and the middle one checked, a positive close calls onResult(2, false, true, false).
        // If the OPTIONS list was empty, no rows exist and the listener is not called. A dismissal
        // without a button reports 0.
        if (params.resultListener != null) {
            if (params.type == MenuType.MESSAGE_OPTION) {
                params.resultListener.onResult(resultCode, messageOptionChecked);
            } else if (params.type == MenuType.OPTIONS) {
                if (checkItemViews != null) {
                    boolean states[] = new boolean[checkItemViews.size()];
                    for (int i = 0; i < checkItemViews.size(); i++) {
                        states[i] = checkItemViews.get(i).getCheckState();
                    }
                    params.resultListener.onResult(resultCode, states);
                }
            } else {
                params.resultListener.onResult(resultCode);
            }
        }
        // The loading animation is stopped on every dismissal so it does not keep running after
        // the popup closes.
        cancelAnimation();
        super.onDismiss();
    }

    private void cancelAnimation() {
        // cancel() is skipped unless the animator exists and is running.
        if (loadingAnimator != null && loadingAnimator.isRunning()) {
            loadingAnimator.cancel();
        }
    }

    /**
     * Only body views are hidden here; the title, buttons and progress area are left as they are.
     */
    private void hideAllContent() {
        messageTv.setVisibility(View.GONE);
        messageTipTv.setVisibility(View.GONE);
        messageOptionTv.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.GONE);
        customLayout.setVisibility(View.GONE);
    }

    // Replaces the vertical scroll bar thumb through View's private scroll cache; failures are ignored.
    private void setScrollBarThumb(ScrollView scrollView, Drawable thumb) {
        Field gScrollCacheField;
        try {
            // Walks View.mScrollCache, then its scrollBar field, then that object's
            // setVerticalThumbDrawable. A missing field or method, or a cache that is still null,
            // throws inside the try, and the scroll bar keeps its default thumb.
            gScrollCacheField = View.class.getDeclaredField("mScrollCache");
            gScrollCacheField.setAccessible(true);
            Object mScrollCacheObj = gScrollCacheField.get(scrollView);
            Field gScrollBarField = mScrollCacheObj.getClass().getDeclaredField("scrollBar");
            gScrollBarField.setAccessible(true);
            Object ScrollBarObject = gScrollBarField.get(mScrollCacheObj);
            Method m = ScrollBarObject.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            m.setAccessible(true);
            m.invoke(ScrollBarObject, thumb);
        } catch (Exception e) {
        }
    }

    private void setPositiveTextColor(CheckStyle positiveTextColor) {
        // A null style leaves the current color. DESIRED and ADESIRED use fixed resource colors
        // that ignore the theme, while UNDESIRED reads the themed array.
        if (positiveTextColor != null) {
            int theme = isDarkMode() ? 1 : 0;
            if (positiveTextColor == CheckStyle.DESIRED) {
                positiveTv.setTextColor(getContext().getResources().getColor(R.color.tips_text_color));
            } else if (positiveTextColor == CheckStyle.UNDESIRED) {
                positiveTv.setTextColor(ThemeColors.textUndesired[theme]);
            } else if (positiveTextColor == CheckStyle.ADESIRED) {
                positiveTv.setTextColor(getContext().getResources().getColor(R.color.color_801972EA));
            }
        }
    }

    /**
     * The icon goes in the left compound-drawable slot. There are four possible drawables: checked
     * or unchecked, each in a day and a night variant.
     */
    private void updateMessageOptionIcon(boolean checked, boolean isDarkMode) {
        int checkedIcon = isDarkMode ? R.drawable.abc_common_checked_n : R.drawable.abc_common_checked_d;
        int unCheckedIcon = isDarkMode ? R.drawable.abc_common_select_n : R.drawable.abc_common_select_d;
        if (checked) {
            messageOptionTv.setCompoundDrawablesWithIntrinsicBounds(checkedIcon, 0, 0, 0);
        } else {
            messageOptionTv.setCompoundDrawablesWithIntrinsicBounds(unCheckedIcon, 0, 0, 0);
        }
    }

    /**
     * Usable only after fillContent has created positiveTv. Empty text keeps the current label,
     * but the color is still applied.
     */
    public void setPositiveText(String text, CheckStyle checkStyle) {
        if (!TextUtils.isEmpty(text)) {
            positiveTv.setText(text);
        }
        setPositiveTextColor(checkStyle);
    }

    /**
     * Chained setters write into one params object, and create() passes that same object to the
     * dialog instead of a copy.
     */
    public static class MenuDialogBuilder {

        private final MenuDialogParams params;
        private Activity mActivity;

        /**
         * Defaults: MESSAGE type, no line limit, normal line spacing, the negative/positive button
         * pair, DESIRED positive color, and localized cancel/confirm labels. The neutral button
         * also uses the confirm label.
         */
        public MenuDialogBuilder(Activity activity) {
            mActivity = activity;
            params = new MenuDialogParams(activity);
            params.type = MenuType.MESSAGE;
            params.maxLines = Integer.MAX_VALUE;
            params.lineSpacingMultiplier = 1.0f;
            params.buttonType = MenuButtonType.OPTION;
            params.positiveTextColor = CheckStyle.DESIRED;
            params.negativeText = mActivity.getString(R.string.dialog_cancel);
            params.positiveText = mActivity.getString(R.string.dialog_confirm);
            params.neutralText = mActivity.getString(R.string.dialog_confirm);
        }

        public MenuDialogBuilder setTitle(String title) {
            params.title = title;
            return this;
        }

        public MenuDialogBuilder setType(MenuType type) {
            params.type = type;
            return this;
        }

        public MenuDialogBuilder setMessage(String message) {
            params.message = message;
            return this;
        }

        public MenuDialogBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public MenuDialogBuilder setMessageOption(MenuItem menuItem) {
            params.messageOption = menuItem;
            return this;
        }

        public MenuDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        /**
         * Shares positiveText with setPositiveButton, so when both are called the later text wins
         * and both listeners stay set.
         */
        public MenuDialogBuilder setPositiveCheckButton(String text, MultiCheckListener checkListener) {
            params.positiveText = text;
            params.positiveCheckListener = checkListener;
            return this;
        }

        /**
         * Builder calls made after create() still change this dialog, because it holds the
         * builder's params object rather than a copy.
         */
        public MenuDialog create() {
            MenuDialog dialog = new MenuDialog(params);
            return dialog;
        }
    }

    /**
     * Fields that no builder call sets keep Java defaults: null, false, 0 or 0f.
     */
    private static class MenuDialogParams {
        public Activity activity;
        public String title;
        public MenuType type;
        public String message;
        public SpannableString spannableMessage;
        public int maxLines;
        public float lineSpacingMultiplier;
        public String messageTip;
        public MenuItem messageOption;
        public boolean cancelable;
        public List<MenuItem> options;
        public boolean singleChoice;
        public Bitmap image;
        public String imageText;
        public View customView;
        public MenuButtonType buttonType;
        public String negativeText;
        public View.OnClickListener negativeListener;
        public String positiveText;
        public View.OnClickListener positiveListener;
        public MultiCheckListener positiveCheckListener;
        public String neutralText;
        public View.OnClickListener neutralListener;
        public MultiConfirmListener multiConfirmListener;
        public MenuResultListener resultListener;
        public CheckStyle positiveTextColor;
        public boolean scrollFixed;
        public int scrollHeight;

        public MenuDialogParams(Activity activity) {
            this.activity = activity;
        }
    }

    public enum MenuType {
        MESSAGE,
        MESSAGE_TIP,
        MESSAGE_OPTION,
        OPTIONS,
        IMAGE,
        CUSTOM,
    }

    public enum MenuButtonType {
        OPTION,
        CONFIRM
    }

    public enum CheckStyle {
        DESIRED, UNDESIRED, ADESIRED
    }

    /**
     * label and checked are the initial state only. Taps change view state, never this object, and
     * listener is called only for the message toggle row.
     */
    public static class MenuItem {
        public String label;
        public boolean checked;
        public MenuItemCheckListener listener;

        public MenuItem(String label, boolean checked, MenuItemCheckListener listener) {
            this.label = label;
            this.checked = checked;
            this.listener = listener;
        }
    }

    public interface MenuItemCheckListener {
        void onChecked(MenuDialog MenuDialog, boolean checked);
    }

    public interface MenuResultListener {
        /**
         * result follows the resultCode codes. checkStates holds one value for MESSAGE_OPTION, one
         * per row for OPTIONS, and none for other types.
         */
        void onResult(int result, boolean... checkStates);
    }

    public interface MultiCheckListener {
        /**
         * Receives the check states captured when the positive button is tapped.
         */
        boolean onMultiCheck(boolean... checkStates);
    }

    public interface MultiConfirmListener {
        /**
         * Receives the check states captured when the negative button is tapped, just before the
         * dialog closes.
         */
        void onConfirm(boolean... checkStates);
    }
}
