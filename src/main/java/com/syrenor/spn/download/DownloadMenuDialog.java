/*
 * A popup menu whose showing state is mirrored in a static flag, so other code can query it
 * through isMenuShowing or Companion.isShowing without holding the instance. The flag is refreshed
 * after each show call and cleared before dismissal. Confirm dismisses before running its
 * listener; cancel and delete only dismiss.
 */
package com.syrenor.spn.download;

import android.view.View;

import com.syrenor.spn.ui.HomePopupWindow;
import free.speedvpn.video.downloader.R;

public final class DownloadMenuDialog extends HomePopupWindow implements View.OnClickListener{
    /**
     * Shared by all instances, so with two menus the last show or dismiss decides the value.
     */
    private static boolean menuShowing = false;
    public static final Companion Companion = new Companion();
    private View.OnClickListener confirmClickListener;

    public static boolean isMenuShowing() {
        return menuShowing;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Reads isShowing after the superclass call, so a show that did not take effect leaves the
        // flag false.
        menuShowing = isShowing();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        menuShowing = isShowing();
    }

    @Override
    public void dismiss() {
        menuShowing = false;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_menu_confirm_tv: {
                // Dismissing first means the flag is already false when the listener runs.
                dismiss();
                if (confirmClickListener != null) {
                    confirmClickListener.onClick(v);
                }
            }
                break;
            case R.id.download_menu_cancel:
            case R.id.download_menu_delete: {
                dismiss();
            }
            break;
        }
    }

    protected DownloadMenuDialog() {
        super(null);
    }

    public static final class Companion {
        private Companion(){
        }

        public final boolean isShowing() {
            return DownloadMenuDialog.isMenuShowing();
        }
    }

}
