/*
 * A bottom-sheet dialog that lists the given AudioBean entries with checkboxes through
 * AudioCheckAdapter, keeps track of the ticked entries in selectedList, and downloads them in
 * bulk. The entries are copied into the dialog's own list, but the bean objects are still shared
 * with the caller. Selections change in two ways: the adapter's onItemChecked callback adds or
 * removes entries by id, and the select-all button rebuilds every entry with a new checked flag
 * and then fills or empties selectedList. Both ways update the select-all icon and the count in
 * the title. Downloading needs a non-empty selection, a ready throttle, a granted permission and a
 * confirmation, and then starts one download per selected entry.
 */
package com.calmeto.main.music.detail;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.permission.PermissionHelper;
import com.syrenor.spn.ui.ToastHelper;
import com.common.unit.ActionThrottle;
import com.common.unit.AnalyticsReporter;
import com.common.unit.DebugConfig;
import com.calmeto.main.util2.ResourceUtil;
import com.syrenor.process.UrlUtils;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicSelectDialog extends Dialog{

    private ImageView closeView;
    private ImageView selectAllView;
    private ImageView downloadView;
    private TextView titleView;
    private RecyclerView recyclerView;
    private AudioCheckAdapter adapter;
    private Context mContext;
    /**
     * Holds the entries shown in the dialog. Select-all replaces its elements with new beans, so
     * after that they are no longer the caller's objects.
     */
    private List<AudioBean> dataList = new ArrayList<>();
    /**
     * The currently ticked entries. Item checks add or remove one entry at a time, matched by id;
     * select-all either empties it or refills it with every entry in dataList.
     */
    private List<AudioBean> selectedList = new ArrayList<>();
    /**
     * The list must not be null, because addAll(null) throws a NullPointerException.
     */
    public MusicSelectDialog(Context context, List<AudioBean> list) {
        super(context, R.style.dialog);
        mContext = context;
        if (dataList == null){
            dataList = new ArrayList<>();
        }
        dataList.clear();
        dataList.addAll(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the content first, because initViews looks up its views with findViewById.
        setContentView(R.layout.dialog_music_eidt);
        setCanceledOnTouchOutside(true);
        Window window = this.getWindow();
        // Pins the dialog to the bottom edge at full width and content height. Removing the decor
        // padding lets it reach the screen edges, and the changed attributes only take effect
        // through setAttributes.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(R.style.AnimaDialogAdd);
        window.setAttributes(lp);
        initViews();
    }

    private void initViews(){
        closeView = findViewById(R.id.music_dialog_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        selectAllView = findViewById(R.id.music_dialog_select);

        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isSelectAll stays true only if every entry is checked. An empty list also counts
                // as all checked, so the uncheck branch runs, changes nothing and clears
                // selectedList.
                boolean isSelectAll = true;
                DebugConfig.d("jdoe","music onClick");
                for (int i=0;i <dataList.size();i++){
                    if (!dataList.get(i).checked){
                        isSelectAll = false;
                    }
                }
                DebugConfig.d("jdoe","music onClick all "+isSelectAll);
                // Toggle: if everything is checked, uncheck all; otherwise check all
                if (isSelectAll){
                    // Each entry is swapped for a new bean that carries over only the title, id,
                    // content uri, cover, url and duration, with the checked flag set to the new
                    // state.
                    for (int i=0; i <dataList.size(); i++){
                        AudioBean data = new AudioBean();
                        data.setTitle(dataList.get(i).getTitle());
                        data.setId(dataList.get(i).getId());
                        data.setContentUri(dataList.get(i).getContentUri());
                        data.setCover(dataList.get(i).getCover());
                        data.url = dataList.get(i).url;
                        data.setDuration(dataList.get(i).getDuration());
                        data.checked = false;
                        dataList.set(i,data);
                    }
                    selectedList.clear();
                    selectAllView.setImageResource(R.drawable.ic_icon_select_all__normal);
                }else {
                    for (int i=0; i <dataList.size(); i++){
                        AudioBean data = new AudioBean();
                        data.setTitle(dataList.get(i).getTitle());
                        data.setId(dataList.get(i).getId());
                        data.setContentUri(dataList.get(i).getContentUri());
                        data.setCover(dataList.get(i).getCover());
                        data.url = dataList.get(i).url;
                        data.setDuration(dataList.get(i).getDuration());
                        data.checked = true;
                        dataList.set(i,data);
                    }
                    selectAllView.setImageResource(R.drawable.ic_select_all_pressed);
                    selectedList.clear();
                    // selectedList is refilled with the new copies, so its size now matches
                    // dataList. That match is what the item-check callback uses to show the
                    // pressed icon.
                    selectedList.addAll(dataList);
                }

                if (selectedList!= null && selectedList.size()>0){
                    // Shows the count followed by the selection string; with 3 entries selected,
                    // the text starts with "3".
                    titleView.setText(selectedList.size()+ ResourceUtil.getString(R.string.music_down_select_title));
                }else {
                    titleView.setText("");
                }
                // Passes the updated list to the adapter so the checkboxes are redrawn to the new
                // state.
                adapter.setAudioList(dataList);

            }
        });
        downloadView = findViewById(R.id.music_dialog_down);
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the throttle is checked before the permission request, unlike the list
                // adapter, which checks it after the permission is granted.
                if (!ActionThrottle.getInstance().isReady()){
                    return;
                }
                AnalyticsReporter.logEventWithParam("music_cilck_download","sourcepage","list_page");
                // With nothing selected, a toast is shown and the method returns before any
                // permission is requested.
                if (selectedList == null || selectedList.size() == 0){
                    ToastHelper.showMessage(mContext,ResourceUtil.getString(R.string.music_down_none_tip));
                    return;
                }
                PermissionHelper.getInstance().requestPermission(v.getContext(), new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Builds a confirmation dialog from the common layout, hides its title and
                        // fills its message with the number of selected entries.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog);
                        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_common_layout, null);
                        builder.setView(dialogView);
                        final AlertDialog confirmDialog = builder.create();
                        final TextView titleTv = dialogView.findViewById(R.id.titleTv);
                        titleTv.setVisibility(View.GONE);
                        final TextView contentTv = dialogView.findViewById(R.id.contentTv);
                        contentTv.setText(mContext.getString(R.string.music_down_select,selectedList.size()));
                        dialogView.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDialog.dismiss();
                            }
                        });
                        // The retry_tv view acts as the confirm button here.
                        dialogView.findViewById(R.id.retry_tv).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Map<String, String> data = new HashMap<>();
                                data.put("source", "some");
                                data.put("amount", selectedList.size()+"");
                                AnalyticsReporter.logEventWithParams("music_click_download_conform", data);
                                // Each selected entry gets the same file-name, cover, mime-type
                                // and duration rules as a single download in MusicListAdapter. The
                                // second argument is i+1, so 3 selected entries pass 1, 2 and 3.
                                for (int i=0; i<selectedList.size();i++){
                                    DebugConfig.d("jdoe","music downall "+i);
                                    AudioBean audioBean = selectedList.get(i);
                                    String ext = UrlUtils.getFileExtension(audioBean.url);
                                    // Audio in an mp4 container is saved as m4a
                                    if ("mp4".equals(ext)){
                                        ext = "m4a";
                                    }
                                    String title = String.format("%s.%s", audioBean.getTitle(), ext);
                                    String cover = "1";
                                    if(!TextUtils.isEmpty(audioBean.getCover())) cover = audioBean.getCover();
                                    DownloadParam downloadParam = new DownloadParam().setUrl(audioBean.url)
                                            .setCover(cover).setFileName(title).setTrace(true)
                                            .setSource("music_downall")
                                            .setMimeType("audio/" + UrlUtils.getFileExtension(audioBean.url));
                                    downloadParam.setReferer(audioBean.url);
                                    if (audioBean.getDuration() != 0) {
                                        downloadParam.setDurationStr("" + audioBean.getDuration());
                                    }
                                    DebugConfig.d("jdoe","music downall "+i);
                                    DownloadFileFacade.Companion.getInstance().startDownload(downloadParam,i+1);

                                }
                                // Only the confirmation dialog is closed after the downloads
                                // start; the selection dialog stays open with its selection
                                // unchanged.
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                    @Override
                    public void onDenied() {

                    }
                    },"download files");

            }
        });
        recyclerView = findViewById(R.id.music_rcy);
        titleView = findViewById(R.id.music_dialog_title);
        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(manager);
        // Clears the checked flag on every bean before the adapter is built, to match the empty
        // selectedList. These beans are the caller's objects, so their flags are cleared as well.
        for (int i=0;i<dataList.size();i++){
            dataList.get(i).checked = false;
        }
        adapter = new AudioCheckAdapter(mContext, dataList, new AudioCheckAdapter.ItemCheckListener() {
            @Override
            public void onItemChecked(AudioBean audioData, boolean isChecked, int position) {
                DebugConfig.d("jdoe","music itemChecked isChecked "+isChecked);
                if (isChecked){
                    boolean hashID = false;
                    for (int i=0; i<selectedList.size();i++){
                        if ( selectedList.get(i).getId().equals(audioData.getId())){
                            hashID = true;
                        }
                    }
                    if (!hashID){
                        selectedList.add(audioData);
                    }
                }else {
                    // Unchecking removes each selected entry whose id matches the unchecked one.
                    for (int i=0;i < selectedList.size(); i++){
                        if (selectedList.get(i).getId().equals(audioData.getId())){
                            selectedList.remove(selectedList.get(i));
                        }
                    }
                }
                DebugConfig.d("jdoe","music itemChecked selectDatas "+selectedList);
                // The pressed select-all icon shows only when the selection is non-empty and has
                // as many entries as dataList. With 5 entries, 5 selected shows it pressed and 4
                // selected shows it normal.
                if (selectedList == null || selectedList.size() == 0 || (dataList.size() != selectedList.size())){
                    selectAllView.setImageResource(R.drawable.ic_icon_select_all__normal);
                }else {
                    selectAllView.setImageResource(R.drawable.ic_select_all_pressed);
                }
                if (selectedList!= null && selectedList.size()>0){
                    titleView.setText(selectedList.size()+ ResourceUtil.getString(R.string.music_down_select_title));
                }else {
                    titleView.setText("");
                }

            }
        });

        recyclerView.setAdapter(adapter);
        // Sets the starting title: the count if anything is already selected, otherwise blank.
        if (selectedList!= null && selectedList.size()>0){
            titleView.setText(selectedList.size()+ ResourceUtil.getString(R.string.music_down_select_title));
        }else {
            titleView.setText("");
        }
    }
}
