/*
 * Shows a full-width bottom sheet where the user picks one value for a setting from one of three
 * fixed sets: maximum downloads (1, 2 or 3), playback quality (480, 720 or 1080) or notifications
 * on or off. The constructor builds the dialog. Each show...Options method fills the list with
 * items whose selected flag reflects the stored SharedPrefs value and attaches a new
 * SettingOptionAdapter, and showDialog then displays the sheet. When a row is tapped the adapter
 * saves the value, this class records the tapped item and dismisses, and onDismiss hands that item
 * to the OnSettingSelectedListener. The setters return this so calls chain, for example
 * setTitle(t).showPlayQualityOptions().showDialog().
 */
package com.calmeto.main.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.cache.SharedPrefs;

public class SettingOptionsDialog implements DialogInterface.OnDismissListener {
    private Activity activity ;
    private Dialog dialog ;
    private TextView dialogTitleView ;
    private RecyclerView recyclerView ;
    /**
     * Holds the last tapped option. It stays null if the dialog closes without a tap, and it is
     * never cleared, so a later tap-free dismissal of the same instance reports the earlier choice
     * again.
     */
    private OptionItem selectedItem ;
    public SettingOptionsDialog(Activity act){
        activity = act ;
        setupDialog(act);
    }
    private void setupDialog(Activity c){
        // With no activity, the dialog and its views stay null; every public method checks for
        // that, so calls on such an instance do nothing and isShowing returns false.
        if(c == null){
            return;
        }
        dialog = new Dialog(c, R.style.ActionSheetDialogStyle);
        View dialogView = LayoutInflater.from(c).inflate(R.layout.dialog_setting, null);
        dialogTitleView = dialogView.findViewById(R.id.dialog_title_tv);
        recyclerView = dialogView.findViewById(R.id.setting_recycler);
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // show as a full-width sheet anchored to the bottom of the screen
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            DisplayMetrics d = c.getResources().getDisplayMetrics();
            lp.width = d.widthPixels;
            dialogWindow.setAttributes(lp);
        }
        // Every dismissal, whether from a row tap or any other path, goes through onDismiss, so
        // the selection listener is told each time the sheet closes.
        dialog.setOnDismissListener(this);
    }
    public SettingOptionsDialog setTitle(String title){
        if(dialogTitleView != null){
            dialogTitleView.setText(title);
        }
        return this ;
    }

    public SettingOptionsDialog showMaxDownloadOptions(){
        if(recyclerView == null || activity == null){
            return this ;
        }
        // The list is final so the click callback can map the adapter position back to the same
        // OptionItem instance the adapter displays.
        final List<OptionItem> items = buildMaxDownloadItems();
        SettingOptionAdapter adapter = new SettingOptionAdapter(activity).setOnOptionClickListener(new SettingOptionAdapter.OnOptionClickListener() {
            @Override
            public void onOptionClick(int pos) {
                selectedItem = items.get(pos);
                dismissDialog();
            }
        });
        adapter.setItems(items);
        // This is the key buildMaxDownloadItems reads, so a saved choice appears checked the next
        // time the list is built.
        adapter.setSettingKey("KEY_SETTING_MAX_DOWNLOAD_NUM");
        recyclerView.setAdapter(adapter);
        // Each show...Options call replaces both the adapter and the layout manager, so calling a
        // different one on the same dialog swaps the list in place.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return this ;
    }

    public SettingOptionsDialog showPlayQualityOptions(){
        if(recyclerView == null || activity == null){
            return this ;
        }
        final List<OptionItem> items = buildPlayQualityItems();
        SettingOptionAdapter adapter = new SettingOptionAdapter(activity).setOnOptionClickListener(new SettingOptionAdapter.OnOptionClickListener() {
            @Override
            public void onOptionClick(int pos) {
                selectedItem = items.get(pos);
                dismissDialog();
            }
        });
        adapter.setItems(items);
        adapter.setSettingKey("KEY_SETTING_PLAY_QUALITY");
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return this ;
    }

    public SettingOptionsDialog showNotifyOptions(){
        if(recyclerView == null || activity == null){
            return this ;
        }
        final List<OptionItem> items = buildNotifyItems();
        SettingOptionAdapter adapter = new SettingOptionAdapter(activity).setOnOptionClickListener(new SettingOptionAdapter.OnOptionClickListener() {
            @Override
            public void onOptionClick(int pos) {
                selectedItem = items.get(pos);
                dismissDialog();
            }
        });
        adapter.setItems(items);
        // Must match the key read in buildNotifyItems.
        adapter.setSettingKey("KEY_SETTING_NOTIFY");
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return this ;
    }

    private List<OptionItem> buildMaxDownloadItems(){
        List<OptionItem> items = new ArrayList<>();
        // Falls back to 3 when nothing is stored. Exact matching means a stored 2 checks only the
        // row built with 2, while a stored value outside 1 to 3 leaves no row checked.
        int saved = (int)SharedPrefs.getDownData(activity, "KEY_SETTING_MAX_DOWNLOAD_NUM", Integer.valueOf(3));
        items.add(new OptionItem("1", 1, saved==1));
        items.add(new OptionItem("2", 2, saved==2));
        items.add(new OptionItem("3", 3, saved==3));
        return items ;
    }

    private List<OptionItem> buildPlayQualityItems(){
        List<OptionItem> items = new ArrayList<>();
        // Defaults to 720 when nothing is stored; any stored value other than 480, 720 or 1080
        // shows no check mark.
        int saved = (int)SharedPrefs.getDownData(activity, "KEY_SETTING_PLAY_QUALITY", Integer.valueOf(720));
        items.add(new OptionItem("480P", 480, saved==480));
        items.add(new OptionItem("720P", 720, saved==720));
        items.add(new OptionItem("1080P", 1080, saved==1080));
        return items ;
    }

    private List<OptionItem> buildNotifyItems(){
        List<OptionItem> items = new ArrayList<>();
        int saved = (int)SharedPrefs.getDownData(activity, "KEY_SETTING_NOTIFY", Integer.valueOf(1));
        // Unlike the other lists, selection here is not an exact match: any stored value except 2
        // marks the on row, so the default 1 or a stray 0 both show it checked, and exactly one
        // row is checked in every case.
        items.add(new OptionItem(ResourceUtil.getString( R.string.notify_on), "1", 1, saved != 2));
        items.add(new OptionItem(ResourceUtil.getString( R.string.notify_off), "2", 2, saved == 2));
        return items ;
    }

    public void showDialog(){
        // The isShowing check keeps a repeated call from showing an already visible dialog again.
        if(dialog != null && !isShowing()){
            dialog.show();
        }
    }

    public void dismissDialog(){
        if(dialog != null && isShowing()){
            dialog.dismiss();
        }
    }

    public boolean isShowing(){
        if(dialog != null){
            return dialog.isShowing();
        }
        return false ;
    }

    public SettingOptionsDialog setOnSettingSelectedListener(OnSettingSelectedListener l){
        settingSelectedListener = l ;
        return this ;
    }
    OnSettingSelectedListener settingSelectedListener ;
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The item is null when the dialog closed before any row was tapped, so listeners must
        // handle null.
        if(settingSelectedListener != null){
            settingSelectedListener.onSettingSelected(selectedItem);
        }
    }

    public interface OnSettingSelectedListener{
        void onSettingSelected(OptionItem item);
    }
}
