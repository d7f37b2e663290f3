/*
 * Re-hides the system bars after this popup closes when the main screen is in immersive
 * full-screen mode. After the normal dismiss, it looks up the top activity. If that is a
 * MainActivity in the other-tab page mode whose window still has FLAG_FULLSCREEN, it sets sticky
 * immersive flags on the decor view.
 */
package com.syrenor.spn.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.syrenor.process.AppContextHolder;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.home.HomeRoot;

public class HomePopupWindow extends PopupWindow{



    public HomePopupWindow(Context mContext) {
        super(mContext);
    }

    @Override
    public void dismiss() {

        // The base dismiss runs first, so the bars are hidden again only after the popup window is
        // gone.
        super.dismiss();

        Activity activity = AppContextHolder.getTopActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainAct = (MainActivity) activity;

            HomeRoot homeRoot = mainAct.getHomeRoot();
            // A null HomeRoot gives a null mode, which skips the re-hide.
            HomeRoot.PageMode pageMode = homeRoot != null ? homeRoot.getPageMode() : null;
            // 其他标签页模式且全屏时，关闭弹窗后重新隐藏系统栏
            if (pageMode != null && pageMode.equals(HomeRoot.PageMode.OtherTabMode.INSTANCE) &&
                    (mainAct.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {

                View decorView = mainAct.getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            }
        }
    }
}
