/*
 * Shows the app version and drives an in-app update: it checks the server for a newer build,
 * downloads the package into the default download folder and launches the system installer. Update
 * info may arrive in the starting intent or from checkUpgrade, and refreshUpdateState turns it
 * into the button label, the hint text, hasNewVersion and the target file. Pressing the update
 * button checks, downloads or installs depending on that state. The download callbacks and the
 * install-permission round trip through settings lead back to the same refresh. Seven quick taps
 * on the title reveal the device id, which a long press copies.
 */
package com.calmeto.main.my;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.permission.PermissionHelper;
import com.common.unit.FileUtil;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.ui.ToastUtil;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.calmeto.main.swipefinish.SwipeBackLayout;
import com.calmeto.main.util2.FileDownloadHelper;
import com.google.gson.Gson;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.UidProvider;

public class AboutActivity extends SwipeBackActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView versionText, uploadButton, uploadDesc;

    //控制更新
    private VersionResponse updateInfo;
    /**
     * Target package path for the last seen server version, set at the end of refreshUpdateState;
     * null until version info is known or when apkFileFor rejects the name.
     */
    private File file;
    /**
     * True only when the server version differs from the local one and the server marks the update
     * as needed or forced; decides whether the button downloads or installs rather than checks.
     */
    private boolean hasNewVersion;

    private ProgressBar progressBar;

    /**
     * Timestamps of the latest title taps, at most seven, used to detect the rapid-tap gesture.
     */
    private List<Long> clickTimes=new ArrayList<>();

    /**
     * Base folder for downloads; packages go into its apk subfolder.
     */
    String cacheDir= AppPreferences.INSTANCE.getDefaultDownloadDir();
    /**
     * Download URL, copied from the version info when an update is required or a check returns
     * one.
     */
    private String apkUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);


        // Update info may already come from the caller; without it the screen starts in the plain
        // check state.
        updateInfo = (VersionResponse) getIntent().getSerializableExtra("v2mate_update_about");

        initViews();
        refreshUpdateState();
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        versionText = findViewById(R.id.version_tv);
        uploadButton  = findViewById(R.id.upload_btn);
        uploadDesc=findViewById(R.id.upload_desc);
        progressBar=findViewById(R.id.update_progress);

        backButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);

        String v = ServerApi.getVersion(this);
        versionText.setText("V" + v);

        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        findViewById(R.id.about_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleClick();
            }
        });
    }

    /**
     * Keeps a sliding window of the last seven tap times and fires when the first and seventh are
     * under 2600 ms apart. For example, taps every 400 ms span 2400 ms and reveal the id. Clearing
     * the list means seven new taps are needed next time.
     */
    private void onTitleClick() {
        try{
            clickTimes.add(System.currentTimeMillis());
            if (clickTimes.size()>7){
                clickTimes.remove(0);
            }
            if (clickTimes.size()==7){
                long time=clickTimes.get(6)-clickTimes.get(0);
                if (time<2600) {
                    clickTimes.clear();
                    showMid();
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    private void showMid(){
        TextView mid = findViewById(R.id.mid);
        mid.setText("mid: " + UidProvider.getUid(BaseApplication.getInstance()));
        mid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("", UidProvider.getUid(BaseApplication.getInstance())));
                ToastUtil.show(AboutActivity.this, "Copied to clipboard");
                return false;
            }
        });
    }

    /**
     * Derives the UI from updateInfo. Missing info or an empty package URL, a server version equal
     * to the local one, or an update the server does not flag all leave the button in check mode.
     * Only a differing version flagged needUpdate or forceUpdate switches to download/install
     * mode.
     */
    private void refreshUpdateState(){
        //版本信息未获取到 默认显示开始检查
        if(updateInfo==null||updateInfo.getData()==null||updateInfo.getData().getVersionInfo()==null||TextUtils.isEmpty(updateInfo.getData().getVersionInfo().getApkUrl())){
            hasNewVersion=false;
            uploadButton.setText(R.string.my_item_about_btn_check);
        }else {
            String version=updateInfo.getData().getVersionInfo().getVersionName();

            if(version.equals(ServerApi.getVersion(DvbApplication.getContext()))) {
                hasNewVersion = false;//自定义版本号和线上版本号一致 清除
                // file still holds the value from the previous call here, so the no-new-version
                // hint appears only after an earlier refresh produced a target file, such as after
                // a manual check, not on the first refresh from onCreate.
                if(file!=null){
                    uploadDesc.setVisibility(View.VISIBLE);
                    uploadDesc.setTextColor(getResources().getColor(R.color.transparent_black_38));
                    uploadDesc.setText(R.string.my_item_about_not_new_version);
                }
                uploadButton.setText(R.string.my_item_about_btn_check);
            }else {
                if(updateInfo.getData().getVersionInfo().getForceUpdate()==1||updateInfo.getData().getVersionInfo().getNeedUpdate()==1){
                    apkUrl = updateInfo.getData().getVersionInfo().getApkUrl();
                    hasNewVersion = true;
                    uploadDesc.setVisibility(View.VISIBLE);
                    uploadDesc.setText(R.string.my_item_about_desc);
                    uploadDesc.setTextColor(getResources().getColor(R.color.about_text_color));
                    uploadButton.setText(R.string.my_item_about_btn_text);
                }else {
                    hasNewVersion=false;//忽略升级
                    if(file!=null){
                        uploadDesc.setVisibility(View.VISIBLE);
                        uploadDesc.setTextColor(getResources().getColor(R.color.transparent_black_38));
                        uploadDesc.setText(R.string.my_item_about_not_new_version);
                    }
                    uploadButton.setText(R.string.my_item_about_btn_check);
                }
            }
        }
        // Computed after the branches so later clicks and the download callbacks use the file for
        // the version just seen; it is set even when no update is needed.
        if(updateInfo!=null&&updateInfo.getData()!=null&&updateInfo.getData().getVersionInfo()!=null)
                    file = apkFileFor(updateInfo.getData().getVersionInfo().getVersionName());

    }

    /**
     * Builds cacheDir/apk/downloader_<versionName>.apk. Returns null if the canonical path falls
     * outside the apk folder, for instance when the version name contains ../ segments, or if the
     * path cannot be resolved.
     */
    private File apkFileFor(String versionName) {
        File apkDir = new File(cacheDir + "/apk/");
        File apkFile = new File(cacheDir + "/apk/downloader_" + versionName + ".apk");
        try {
            String dirPath = apkDir.getCanonicalPath() + File.separator;
            if (!apkFile.getCanonicalPath().startsWith(dirPath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return apkFile;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.upload_btn:
                //开始升级

                if(hasNewVersion) {
                    // An already downloaded package for this version is installed after the
                    // permission request instead of being fetched again.
                    if (file != null&&file.exists()) {
                        //底部提示安装
                        PermissionHelper.getInstance().requestPermission(this, new PermissionHelper.PermissionCallback() {

                            @Override
                            public void onGranted() {
                                installApkOrRequestPermission(file);
                            }

                            @Override
                            public void onDenied() {

                            }

                        }, getString(R.string.main_update_app_update));

                    } else {
                        PermissionHelper.getInstance().requestPermission(this, new PermissionHelper.PermissionCallback() {

                            @Override
                            public void onGranted() {
                                // Creates the apk folder before downloading, then hides the button
                                // and shows the progress bar until the download callbacks restore
                                // them.
                                FileUtil.prepareDir(cacheDir+"/apk/");
                                startDownload();
                                //正在下载
                                uploadDesc.setVisibility(View.VISIBLE);
                                uploadDesc.setText(R.string.my_item_about_downloading);
                                uploadDesc.setTextColor(getResources().getColor(R.color.about_text_color));
                                progressBar.setVisibility(View.VISIBLE);
                                uploadButton.setVisibility(View.GONE);
                            }

                            @Override
                            public void onDenied() {

                            }

                        }, "download apk");
                    }
                }else {
                    //检测更新
                    uploadDesc.setVisibility(View.INVISIBLE);
                    // The hint is hidden and the button shows the checking label until a refresh
                    // posted from the request callback replaces it.
                    uploadButton.setText(R.string.my_item_about_btn_checking);
                    requestUpdateInfo();

                }
                break;
        }
    }

    /**
     * Sends an upgrade query with empty arguments, and every outcome reaches the UI through a post
     * on uploadButton. A response without a usable package URL, an empty body or an error still
     * refreshes, which replaces the checking label.
     */
    private void requestUpdateInfo() {
        ServerApi.checkUpgrade("", "", new DefaultRequestCallback() {

            @Override
            public void onResponse(String responseBody) {
                if(responseBody!=null&&!responseBody.isEmpty()) {
                    try {
                        // If parsing throws, updateInfo keeps its previous value, so the check
                        // below may still see earlier version info.
                        updateInfo = new Gson().fromJson(responseBody,VersionResponse.class);
                    } catch (Exception e) {e.printStackTrace();
                    }
                    if (updateInfo == null || updateInfo.getData() == null || updateInfo.getData().getVersionInfo() == null || updateInfo.getData().getVersionInfo().getApkUrl() == null || updateInfo.getData().getVersionInfo().getApkUrl().isEmpty()) {
                        postRefreshUpdateState();
                    } else {
                        // Both branches end in refreshUpdateState; this one also records the URL
                        // that startDownload will use.
                        apkUrl = updateInfo.getData().getVersionInfo().getApkUrl();
                        if (uploadButton != null) {
                            uploadButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAfterUpdateInfo();
                                }
                            });
                        }
                    }

                } else {
                    postRefreshUpdateState();
                }
            }

            private void refreshAfterUpdateInfo() {
                refreshUpdateState();
            }

            @Override
            public void onError(int statusCode, String reason) {
                Log.d("MainActivity", reason);
                postRefreshUpdateState();
            }
        });
    }

    private void postRefreshUpdateState() {
        if (uploadButton != null) {
            uploadButton.post(new Runnable() {
                @Override
                public void run() {
                    refreshUpdateState();
                }
            });
        }
    }

    /**
     * 下载文件
     */
    private void startDownload() {
        // Returns without downloading when there is no URL, no version info, or apkFileFor rejects
        // the version name.
        if (TextUtils.isEmpty(apkUrl)) return;

        FileDownloadHelper helper = new FileDownloadHelper();

        File dir=new File(cacheDir);
        if (!dir.exists()){
            dir.mkdirs();
        }
        if(updateInfo==null||updateInfo.getData()==null||updateInfo.getData().getVersionInfo()==null)return;
        File target = apkFileFor(updateInfo.getData().getVersionInfo().getVersionName());
        if(target==null)return;
        // The destination string is the same path apkFileFor checked, so the download lands where
        // file points after the last refresh.
        helper.startDownload(this, apkUrl, cacheDir+"/apk/downloader_"+updateInfo.getData().getVersionInfo().getVersionName()+".apk", downloadListener);
    }

    /**
     * Progress callbacks from FileDownloadHelper. Pending and paused toggle whether the button can
     * be pressed, and completion and error both end in resetUploadButton.
     */
    FileDownloadHelper.DownloadCallback downloadListener = new FileDownloadHelper.DownloadCallback() {
        @Override
        public void onPending(long pending, long totalBytes) {
            Log.d("update", "pending: ");
            uploadButton.setEnabled(false);
        }

        @Override
        public void onProgress(long progress, long totalBytes, int percent) {

            // Values above 100 are ignored so the bar never overshoots.
            if (percent <= 100) {
                progressBar.setProgress(percent);
            }
            Log.d("update", "progress : "+percent);
        }

        @Override
        public void onPaused(long progress, long totalBytes) {
            Log.d("update", "paused: ");
            uploadButton.setEnabled(true);
        }

        @Override
        public void onCompleted() {
            Log.d("update", "completed: ");
            // Installs the file chosen by the last refreshUpdateState, then after 500 ms restores
            // the button and hides the progress bar.
            installApkOrRequestPermission(file);
            if (uploadButton != null) {
                uploadButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetUploadButton();
                    }
                }, 500);
            }
        }

        // Puts the screen back in its idle layout and recomputes the labels from the current
        // updateInfo.
        private void resetUploadButton() {
            //更新操作完成
            if (uploadButton != null && progressBar != null) {
                uploadButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
                refreshUpdateState();
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.d("update", "error: " + e.getMessage());
            uploadButton.setEnabled(true);
            resetUploadButton();
        }

        @Override
        public void onWarn() {
            Log.d("update", "warn: ");
            uploadButton.setEnabled(true);
        }
    };


    /** 8.0系统后，无法直接进行安装，需要申请未知来源安装 */
    protected void installApkOrRequestPermission(File file) {
        // From Android 8.0, installing packages needs the unknown-sources permission. If it is
        // missing, the settings page for this package opens with request code 10005, and
        // onActivityResult retries once the user returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				/* 申请权限并 判断是否获得权限 */
            if (getPackageManager().canRequestPackageInstalls()) {

                /* 已经获得权限 */
                installApk(file);
            } else {

                /* 未获得权限，引导用户给当前应用授权 */
                Uri packageURI = Uri.parse("package:free.speedvpn.video.downloader");
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                startActivityForResult(intent, 10005);
            }
        } else {//Android SDK < O

            installApk(file);
        }
    }


    /**
     * Does nothing if the package file is missing. From API 24 the file is shared through the
     * FileProvider authority with read permission granted, since plain file URIs cannot be handed
     * to other apps there; older versions use a file URI.
     */
    protected void installApk(File file){
        if(!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            //android 7.0

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri= FileProvider.getUriForFile(this,"free.speedvpn.video.downloader.fileprovider",file);

            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        try{
            startActivity(intent);
            // Records the version handed to the installer only when startActivity did not throw.
            Prefs.putString("v2mate_update_version_key",updateInfo.getData().getVersionInfo().getVersionName());
        }catch (Exception e){e.printStackTrace();}

        uploadButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Retries only for the unknown-sources request and only when installs are now allowed, so
        // leaving settings without granting does nothing.
        if (requestCode == 10005 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())) { /* 通过允许安装未知来源的应用 返回 */

            installApkOrRequestPermission(file);
        }
    }
}
