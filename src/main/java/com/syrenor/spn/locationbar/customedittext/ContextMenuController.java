/*
 * Builds, shows and handles a popup menu of text actions for a CustomEditText. showMenu clears or
 * creates one reusable UrlContextMenu, adds only the items that fit the current text, selection
 * and clipboard, and anchors it to the field. It then registers a StateTracker with
 * LifecycleTracker so that a pause event dismisses the menu. Any dismissal comes back through
 * onDismiss, which unregisters the tracker and restores the cursor. Item clicks come back through
 * onMenuItemClick, keyed by the integer id each item was added with.
 */
package com.syrenor.spn.locationbar.customedittext;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.syrenor.process.ClipboardUtil;
import com.syrenor.spn.ui.OnMenuItemClickListener;
import com.syrenor.spn.ui.UrlContextMenu;
import com.sysatro.lifecycle.LifecycleTracker;
import com.sysatro.lifecycle.StateTracker;

import free.speedvpn.video.downloader.R;

public class ContextMenuController implements PopupWindow.OnDismissListener, OnMenuItemClickListener {
    private CustomEditText textView;
    private UrlContextMenu popupMenu;
    private GoToUrlListener goToUrlListener;
    private int savedSelectionStart;
    /**
     * Tracker registered while the menu is up; replaced on every successful show and set to null
     * in onDismiss.
     */
    private StateTracker actionSheet;

    public ContextMenuController(CustomEditText customEditText) {
        this.textView = customEditText;
    }

    /**
     * When overrideHide is true, outside touches do not close the menu, and the flag is also
     * handed to showAnchored; lenghtMenu is passed straight through to it.
     */
    public void showMenu(boolean overrideHide, int lenghtMenu) {
        savedSelectionStart = this.textView.getSelectionStart();
        this.textView.getInsertionHandleView().hide();
        // The popup and its listeners are set up once; later calls only clear the old items before
        // refilling.
        if (this.popupMenu == null) {
            this.popupMenu = new UrlContextMenu(this.textView.getContext());
            this.popupMenu.setOnMenuItemClickListener(this);
            this.popupMenu.setOnDismissListener(this);
        } else {
            this.popupMenu.hideAllItems();
        }
        this.popupMenu.setOutsideDismissEnabled(!overrideHide);
        // Copy all is offered for non-empty text that is not already fully selected. For example,
        // with length 10, a selection of 0..10 hides it, while 2..5 or no selection shows it.
        if (this.textView.length() > 0 && (!this.textView.hasSelection() || this.textView.getSelectionEnd() - this.textView.getSelectionStart() != this.textView.length())) {
            this.popupMenu.addItem(R.string.url_menu_item_copy_all, 4);
        }
        if (canCopy()) {
            this.popupMenu.addItem(R.string.url_menu_item_copy_selected_text, 3);
        }
        if (canCut()) {
            this.popupMenu.addItem(R.string.url_menu_item_cut, 8);
        }
        if (canPaste()) {
            this.popupMenu.addItem(R.string.url_menu_item_paste, 0);
        }
        if (this.textView.length() > 0 && !this.textView.hasSelection()) {
            this.popupMenu.addItem(R.string.url_menu_item_select_text, 2);
        }
        // Paste and go needs a listener and clipboard content, and also either a selection or an
        // empty field.
        if (this.goToUrlListener != null && canPaste() && (this.textView.hasSelection() || this.textView.length() == 0)) {
            this.popupMenu.addItem(R.string.url_menu_item_paste_and_go, 1);
        }
        // With neither clipboard content nor text there is nothing to show, so the method returns
        // before a tracker is registered, and onDismiss later finds nothing to untrack.
        if ((canPaste() || this.textView.getText().length() > 0) && this.popupMenu != null) {
            this.popupMenu.showAnchored(this.textView, lenghtMenu, overrideHide);
        } else {
            return;
        }
        // The previous tracker is untracked before it is replaced, so repeated shows leave only
        // one registered.
        if (this.actionSheet != null) {
            LifecycleTracker.INSTANCE.untrack(this.actionSheet);
        }
        this.actionSheet = new StateTracker().bindContext(this.textView.getContext());
        this.actionSheet.setEventCallback(new Function1() {
            @Override
            public Object invoke(Object p1) {
                return handleMenuEvent((StateTracker.EventMask) p1);
            }

            // Only the pause event acts, and only if the popup is still showing; every other event
            // is ignored and the callback returns null.
            public Unit handleMenuEvent(StateTracker.EventMask eventMask) {
                if (eventMask == StateTracker.ActivityEvent.PauseEvent.INSTANCE && ContextMenuController.this.isShowing()) {
                    ContextMenuController.this.dismiss();
                }
                return null;
            }
        });
        LifecycleTracker.INSTANCE.track(this.actionSheet);
    }

    /**
     * The clipboard API is chosen by SDK level. A field whose selection start or end is negative
     * gets no paste item even when the clipboard holds something.
     */
    private boolean canPaste() {
        boolean hasClipboard = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) this.textView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                hasClipboard = clipboard.hasPrimaryClip();
            }
        } else {
            android.text.ClipboardManager clipboard2 = (android.text.ClipboardManager) this.textView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard2 != null) {
                hasClipboard = clipboard2.hasText();
            }
        }
        // Both selection ends must be non-negative, in addition to the clipboard check above.
        return this.textView.getSelectionStart() >= 0 && this.textView.getSelectionEnd() >= 0 && hasClipboard;
    }

    /**
     * Cut and copy share the same rule: non-empty text with an active selection.
     */
    private boolean canCut() {
        return this.textView.length() > 0 && this.textView.hasSelection();
    }

    private boolean canCopy() {
        return this.textView.length() > 0 && this.textView.hasSelection();
    }

    public boolean isShowing() {
        return this.popupMenu != null && this.popupMenu.isShowing();
    }

    public void dismiss() {
        if (this.popupMenu != null && this.popupMenu.isShowing()) {
            this.popupMenu.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        if (this.actionSheet != null) {
            LifecycleTracker.INSTANCE.untrack(this.actionSheet);
            this.actionSheet = null;
        }
        this.textView.setCursorVisible(true);
        this.textView.getSelectionController().hide();
    }

    @Override
    public void onMenuItemClick(int menuId, Object object) {
        switch (menuId) {
            case 0:
                // Item 0, added under the paste label, hands this id to the field's own
                // context-menu handler.
                this.textView.onTextContextMenuItem(16908322);
                return;
            case 1:
                // The same id is handed on first. The listener then gets the field's whole text as
                // it stands 100 ms later, after this call has returned.
                this.textView.onTextContextMenuItem(16908322);
                if (this.goToUrlListener != null) {
                    this.textView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContextMenuController.this.goToUrlListener.onGoToUrl(ContextMenuController.this.textView.getText().toString());
                        }
                    }, 100);
                    return;
                }
                return;
            case 2:
                // Select text starts selection mode with false after 50 ms. Item 4, copy all, uses
                // the same delayed path with true.
                this.textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContextMenuController.this.textView.startTextSelection(false);
                    }
                }, 50);
                return;
            case 3:
                int i;
                // The selection ends are put in order and clamped at 0. For example, start 7 and
                // end 3 copy the range 3..7, and -1 and -1 copy the empty range 0..0.
                int startPos = this.textView.getSelectionStart();
                int endPos = this.textView.getSelectionEnd();
                if (startPos <= endPos) {
                    i = startPos;
                } else {
                    i = endPos;
                }
                int min = Math.max(0, i);
                if (startPos <= endPos) {
                    i = endPos;
                } else {
                    i = startPos;
                }
                ClipboardUtil.copyText(this.textView.getContext(), this.textView.getText().subSequence(min, Math.max(0, i)).toString());
                return;
            case 4:
                this.textView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContextMenuController.this.textView.startTextSelection(true);
                    }
                }, 50);
                return;
            case 5:
                // Id 5 empties the field.
                this.textView.setText("");
                return;
            case 7:
                // Id 7 opens the system input method picker if the service is available.
                InputMethodManager inputMethod = (InputMethodManager) this.textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethod != null) {
                    inputMethod.showInputMethodPicker();
                    return;
                }
                return;
            case 8:
                // Item 8, added under the cut label, hands this id to the field's handler.
                this.textView.onTextContextMenuItem(16908320);
                return;
            default:
                return;
        }
    }

    /**
     * While no listener is set, showMenu never adds paste and go.
     */
    public void setOnGoToUrlListener(GoToUrlListener goToUrlListener) {
        this.goToUrlListener = goToUrlListener;
    }

    public interface GoToUrlListener {
        void onGoToUrl(String str);
    }
}
