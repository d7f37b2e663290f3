/*
 * Lists WhatsApp status files in a three-column grid and lets the user copy any of them into the
 * app's download folder. Status data comes from DownloadFileFacade's private list, passes through
 * StatusSaverManager.refresh and is shown on the main thread by showStatusList. A FileObserver on
 * the statuses folder and onRestart both call loadStatuses again, so the grid follows changes. A
 * corner Lottie animation tracks active downloads; it is fed by the facade's downloads LiveData
 * and by an RxJava subscription kept between onStart and onStop. Item copies go through
 * ThreadPools.executeSerial, then update the manager's item, the adapter and the facade.
 */
package com.download.ytb.home.saver;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.music.VideoBean;
import com.syrenor.spn.permission.PermissionHelper;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.FileUtil;
import com.common.unit.StorageUtils;
import com.common.unit.report.ReportPayload;
import com.download.ytb.home.saver.adapter.StatusSaverAdapter;
import com.download.ytb.home.saver.dialog.WhatsAppGuideDialog;
import com.download.ytb.home.saver.manager.StatusSaverManager;
import com.calmeto.main.myfile.MyFileActivity;
import com.calmeto.main.start.MusicFloatActivity;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.ui.main.TorrentListItem;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.AppUtils;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.ProcessInfo;
import us.zaltemex.common.cache.ThreadPools;

public class StatusSaverActivity extends MusicFloatActivity implements View.OnClickListener, StatusSaverAdapter.DownloadClickListener {
    /**
     * Computed once when the class is initialised; the trailing slash lets downloadFile append a
     * display name directly.
     */
    public static String saveDir = AppPreferences.getDefaultDownloadDir() + "/";
    private RecyclerView recyclerView;
    private StatusSaverAdapter adapter;
    private LinearLayout noStatusLayout;
    private RelativeLayout statusListLayout;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the UI thread; it moves file-observer and copy-thread work back onto that thread.
     */
    private Handler mHandler = new Handler();
    private WhatsAppGuideDialog guideDialog;
    private StatusFolderObserver observer;
    private String source;
    private ImageView backButton;
    public static String SOURCE = "source";
    public static String ACTION = "action";
    private String action;
    private ImageView guideButton;
    private LottieAnimationView downloadAnimation;
    /**
     * Set by the download-list handlers: it ends true when the last item checked is not running,
     * and false when a running item is found; an empty list leaves it unchanged.
     */
    private boolean downloading;
    private org.pridevex.libretorrent.ui.main.MainViewModel viewModel;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Analytics attribute for the list state. It starts as blank, and showStatusList switches it
     * to has_content when items are shown; no shown path sets it back.
     */
    private String arrt = "blank";
    /**
     * The delayed start posted by playAnimation, kept so that a later play or stop call can remove
     * it before it runs.
     */
    private Runnable pendingPlay;
    /**
     * Opens the screen only once write-storage permission is held, asking for it first when it is
     * missing; if the user denies, nothing is opened. Both branches build the same intent carrying
     * source and action. They add FLAG_ACTIVITY_NEW_TASK when the context is not an Activity,
     * which Android needs to start an activity from a non-activity context.
     */
    public static void start(Context context,String source,String action) {
        if (!AppHelper.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.getInstance().requestPermission(context, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    Intent intent = new Intent(context, StatusSaverActivity.class);
                    intent.putExtra(SOURCE, source);
                    intent.putExtra(ACTION, action);
                    if(!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }

                @Override
                public void onDenied() {
                }
            },"download file");
        } else {

            Intent intent = new Intent(context, StatusSaverActivity.class);
            intent.putExtra(SOURCE, source);
            intent.putExtra(ACTION, action);
            if(!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_saver);
        source = getIntent().getStringExtra(SOURCE);
        action = getIntent().getStringExtra(ACTION);
        // The observer is created here but only starts watching after loadStatuses has queued the
        // first load; onDestroy stops it.
        observer = new StatusFolderObserver();
        noStatusLayout = findViewById(R.id.saver_no_status_layout);
        noStatusLayout.setBackgroundColor(0xFFFAFAFA);
        statusListLayout = findViewById(R.id.saver_status_list_layout);
        guideButton = findViewById(R.id.status_saver_guide);
        recyclerView = findViewById(R.id.saver_rcy);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new StatusSaverAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        backButton = findViewById(R.id.saver_status_back);
        backButton.setBackgroundResource(R.drawable.icon_status_back);
        backButton.setOnClickListener(this);
        guideButton.setOnClickListener(this);
        findViewById(R.id.saver_status_download).setOnClickListener(this);
        findViewById(R.id.status_whats_btn).setOnClickListener(this);
        findViewById(R.id.saver_status_list_btn).setOnClickListener(this);
        adapter.setDownloadListener(this);
        // Passing true marks the first delivery as the analytics page view; later refreshes pass
        // false.
        loadStatuses(true);
        observer.startWatching();
        // Must be looked up before the downloads LiveData is observed below, because
        // handleDownloadList calls isAnimating on it whenever the list contains a running item.
        downloadAnimation = findViewById(R.id.saver_status_file_lottie);
        viewModel = new ViewModelProvider(this).get(org.pridevex.libretorrent.ui.main.MainViewModel.class);

        DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().observe(this, list -> {
            handleDownloadList(list);
        });
    }

    // Plays the download animation while an item is running, otherwise stops it.
    private void handleDownloadList(List<DownloadItemData> list) {
        // Example: statuses [paused, running] first set downloading to true, then set it to false,
        // start the animation and end the loop. Statuses [paused, done] leave it true, so the
        // animation is stopped below.
        for (DownloadItemData item : list) {
            if (item.getStatus().getId() != DownloadItemData.DownloadStatus.RunningStatus.INSTANCE.getId()) {
                downloading = true;
            } else {
                downloading = false;
                if (!downloadAnimation.isAnimating()) {
                    playAnimation(downloadAnimation);
                }
                break;
            }
        }
        // An empty list skips the loop, so this size check is what stops the animation when no
        // downloads remain.
        if (downloading || (list != null && list.size() == 0)) {
            stopAnimation(downloadAnimation);
        }
    }

    /**
     * Starts a query for the private list, then removes this activity's earlier observers on that
     * LiveData. Repeated calls, from onRestart or the folder observer, therefore do not stack
     * callbacks.
     */
    public void loadStatuses(boolean isOnCreate) {
        DownloadFileFacade.Companion.getInstance().queryByKey(DownloadFileFacade.ListKey.PrivateKey.INSTANCE);
        DownloadFileFacade.Companion.getInstance().getPrivateLiveData().removeObservers(this);
        // A one-element array lets the lambda clear the flag, so only the first result after this
        // call is reported as a page view; later deliveries pass false.
        final boolean[] logPageView = {isOnCreate};
        DownloadFileFacade.Companion.getInstance().getPrivateLiveData().observe(this, list -> {
            StatusSaverManager.getInstance().refresh(list, items -> {
                boolean log = logPageView[0];
                logPageView[0] = false;
                showStatusList(log, items);
            });
        });
    }
    /**
     * Does nothing while noStatusLayout is unset. The page-view event is sent on the calling
     * thread, while the list update is posted to mHandler so that views change on the main thread.
     */
    private void showStatusList(boolean isOnCreate,List items) {
        if (noStatusLayout != null) {
            if (isOnCreate) {
                HashMap<String, String> map = new HashMap<>();
                map.put("status", items.size() > 0 ? "has_content" : "blank");
                map.put(SOURCE, source);
                AnalyticsReporter.logEventWithParams("status_saver_page_view", map);
            }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The raw items are copied into a typed list; getLastModified is then
                        // called on the first element, so elements must be VideoBean.
                        List<VideoBean> currentVideos = new ArrayList<>();
                        currentVideos.addAll(items);
                        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment(action);
                        if (currentVideos.size() > 0) {
                            adapter.setData(currentVideos);
                            adapter.notifyDataSetChanged();
                            // Stores the first item's last-modified time under a preference key;
                            // the empty branch stores -1 instead.
                            Prefs.putLong("v2mate_whats_app_video_id_key", currentVideos.get(0).getLastModified());
                            noStatusLayout.setVisibility(View.GONE);
                            statusListLayout.setVisibility(View.VISIBLE);
                            arrt = "has_content";
                            segment.setArrt(arrt);
                            AnalyticsFacade.registerListener("sd_statussaver_listpage_show",segment);
                        } else {
                            // The empty branch reports whatever arrt currently holds, so a list
                            // that showed content earlier still reports has_content.
                            Prefs.putLong("v2mate_whats_app_video_id_key", -1L);
                            noStatusLayout.setVisibility(View.VISIBLE);
                            statusListLayout.setVisibility(View.GONE);
                            segment.setArrt(arrt);
                            AnalyticsFacade.registerListener("sd_statussaver_listpage_show",segment);
                        }
                    }
                });
        }
    }
    /**
     * Cancels any earlier pending start and posts a new one 100 ms later, so several calls within
     * that window start the animation only once.
     */
    public void playAnimation(LottieAnimationView lottie) {
        lottie.removeCallbacks(pendingPlay);
        pendingPlay = () -> prepareAnimation(lottie);
        lottie.postDelayed(pendingPlay, 100);
    }
    private static void prepareAnimation(LottieAnimationView lottie) {
        lottie.setVisibility(View.VISIBLE);
        lottie.setAnimation("status_saver_download.json");
        lottie.playAnimation();
    }
    /**
     * Removes a pending start first, so a play followed quickly by a stop never shows the view.
     * The stop itself is posted to run after view work already queued.
     */
    public void stopAnimation(LottieAnimationView lottie) {
        lottie.removeCallbacks(pendingPlay);
        lottie.post(() -> stopAnimationNow(lottie));
    }
    /**
     * Hides the view only when it is animating; a view that is visible but not animating is left
     * as it is.
     */
    private static void stopAnimationNow(LottieAnimationView lottie) {
        if (lottie != null && lottie.isAnimating()) {
            lottie.cancelAnimation();
            lottie.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saver_status_back:
                finish();
                break;
            // Opening the file list needs permission. The click is reported and MyFileActivity is
            // opened only in onGranted, with FROM naming this page.
            case R.id.saver_status_download:
                PermissionHelper.getInstance().requestPermission(this, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        AnalyticsFacade.registerListener("sd_statussaver_listpage_click",new ReportPayload.ReportEvent.Segment("download_btn",arrt));
                        Intent intent = new Intent(StatusSaverActivity.this, MyFileActivity.class);
                        intent.putExtra("FROM", "status_saver_page");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied() {
                    }
                },"visit download files");
                break;
            case R.id.saver_status_list_btn:
                // Any exception while checking or launching the package is caught and printed, so
                // a failed launch leaves the screen open without a message.
                try {
                    AnalyticsReporter.logEvent("status_saver_page_click_open_wa");
                    // When the package is not installed, a long toast is shown instead.
                    if (AppUtils.isAppInstalled(this, "com.whatsapp")) {
                        AnalyticsFacade.registerListener("sd_statussaver_listpage_click",new ReportPayload.ReportEvent.Segment("openwhatsapp",arrt));
                        Intent intent = ProcessInfo.getLaunchIntent(WhatsAppGuideDialog.whatsAppPackage, this,
                                ProcessInfo.getComponent(WhatsAppGuideDialog.whatsAppPackage));
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.main_status_saver_detail_toast), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.status_saver_guide:
                AnalyticsReporter.logEvent("status_saver_page_click_ques_button");
                AnalyticsFacade.registerListener("sd_statussaver_listpage_click",new ReportPayload.ReportEvent.Segment("ques",arrt));
                // The dialog is built on the first click and reused for later ones.
                if (guideDialog == null) {
                    guideDialog = new WhatsAppGuideDialog(this,"ques");
                }
                guideDialog.show();
                break;
            // Performs the same install check and launch as the list button, but without a
            // try/catch around it.
            case R.id.status_whats_btn:
                AnalyticsReporter.logEvent("status_saver_page_click_botton_howtouse");
                String whatsAppPackage = "com.whatsapp";
                if (AppUtils.isAppInstalled(this, whatsAppPackage)) {
                    AnalyticsFacade.registerListener("sd_statussaver_listpage_click",new ReportPayload.ReportEvent.Segment("openwhatsapp",arrt));
                    Intent intent = ProcessInfo.getLaunchIntent(WhatsAppGuideDialog.whatsAppPackage, this,
                            ProcessInfo.getComponent(WhatsAppGuideDialog.whatsAppPackage));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getString(R.string.main_status_saver_detail_toast), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start adds a new subscription. onStop clears the container, which disposes the
        // subscription while leaving the CompositeDisposable usable for the next onStart.
        disposables.add(createSubscription());
    }

    @Override
    protected void onStop() {
        super.onStop();
        disposables.clear();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager's flag is reset before reloading; when the flag is not set, no reload
        // happens.
        if (StatusSaverManager.getInstance().isUpdate()) {
            StatusSaverManager.getInstance().setUpdateState(false);
            loadStatuses(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        observer.stopWatching();
        DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().removeObservers(this);
    }
    @Override
    public void onItemDownload(int position) {
        // The copy is handed to ThreadPools.executeSerial instead of running on the click thread;
        // the position is resolved against StatusSaverManager's items when the task runs.
        ThreadPools.executeSerial(() -> downloadFile(position));
    }

    // Copies the status file into the download folder and registers it.
    private void downloadFile(int position) {
        AnalyticsFacade.registerListener("sd_statussaver_listpage_click",new ReportPayload.ReportEvent.Segment("filedown_btn",arrt));
        // position indexes StatusSaverManager's current items, so it must match the order the
        // adapter shows.
        VideoBean videoBean = (VideoBean) StatusSaverManager.getInstance().getItems().get(position);
        logPreviewEvent(videoBean.getDisplayName(), "status_saver_page_click_download_file");
        // Copies parentFolder/displayName to saveDir/displayName, keeping the file name; for
        // example, clip.mp4 in the statuses folder becomes saveDir plus clip.mp4. Only a result of
        // 0 counts as success; any other value skips the updates below.
        int result = FileUtil.copyFile(videoBean.getParentFolder() + "/" + videoBean.getDisplayName(), saveDir + videoBean.getDisplayName());
        if (result == 0) {
            ((VideoBean) StatusSaverManager.getInstance().getItems().get(position)).setSelected(true);
            // The item is marked selected on this worker thread, and the adapter refresh is posted
            // to the main thread through mHandler.
            if (recyclerView != null && mHandler != null) {
                mHandler.post(() -> refreshAdapter());
            }
            // The extension check ignores case, so CLIP.MP4 is registered as a video; every other
            // type, gifs and pictures included, is registered as a plain file.
            if (videoBean.getDisplayName().toLowerCase().endsWith(".mp4")) {
                DownloadFileFacade.Companion.getInstance().addLocalVideo(saveDir + videoBean.getDisplayName());
            } else {
                DownloadFileFacade.Companion.getInstance().addLocalFile(saveDir + videoBean.getDisplayName());
            }
        }
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }
    /**
     * Classifies by extension, ignoring case: a.MP4 gives video, b.gif gives gif, and anything
     * else, such as c.jpg, gives pic. Only the ending is checked, so a full path works the same as
     * a bare name.
     */
    private void logPreviewEvent(String path, String event) {
        HashMap<String,String> params = new HashMap<>();
        if (path.toLowerCase().endsWith(".mp4")) {
            params.put("type", "video");
        } else if (path.toLowerCase().endsWith(".gif")) {
            params.put("type", "gif");
        } else {
            params.put("type", "pic");
        }
        AnalyticsReporter.logEventWithParams(event, params);
    }

    // Reloads the list when files appear in or leave the WhatsApp status folder.
    class StatusFolderObserver extends FileObserver {

        /**
         * Watches the .Statuses folder under WhatsApp/Media at the storage root for every event
         * type; onEvent filters them.
         */
        public StatusFolderObserver() {
            super(StorageUtils.getStorageRoot(BaseApplication.getInstance()) + "/WhatsApp/Media/.Statuses", FileObserver.ALL_EVENTS);
        }

        @Override
        public void onEvent(int event, String path) {
            // FileObserver calls onEvent on its own thread, so a null path is ignored and the
            // reload is posted to the main thread through mHandler.
            if (path == null) {
                return;
            }
            // event is compared for equality, so only a value that is exactly one of these four
            // constants triggers a reload.
            if ((event == FileObserver.CREATE || event == FileObserver.DELETE || event == FileObserver.MOVED_FROM || event == FileObserver.MOVED_TO)) {
                    mHandler.post(() -> loadStatuses(false));
            }
        }
    }

    /**
     * Watches all torrents from the view model on the io scheduler. Each emission is turned into a
     * filtered, sorted list by mapToItems and handed to handleDownloadListUpdate on the main
     * thread.
     */
    private Disposable createSubscription() {
        return viewModel.observeAllTorrentsInfo()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapSingle(items -> mapToItems(items))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(items -> handleDownloadListUpdate(items));
    }

    /**
     * Keeps the torrents that pass the view model's filter, wraps each in a TorrentListItem, sorts
     * them with the view model's comparator and collects them into one list; an empty input gives
     * an empty list.
     */
    private Single<List<TorrentListItem>> mapToItems(List<TorrentInfo> items) {
        return Flowable.fromIterable(items)
                .filter(viewModel.getTorrentFilter())
                .map(TorrentListItem::new)
                .sorted(viewModel.getSortingComparator())
                .toList();
    }
    /**
     * Applies the same running-item rule as handleDownloadList to each list delivered by
     * createSubscription.
     */
    private void handleDownloadListUpdate(List list) {
        for (DownloadItemData item : (List<DownloadItemData>)list) {
            if (item.getStatus().getId() != DownloadItemData.DownloadStatus.RunningStatus.INSTANCE.getId()) {
                downloading = true;
            } else {
                downloading = false;
                if (!downloadAnimation.isAnimating()) {
                    playAnimation(downloadAnimation);
                }
                break;
            }
        }
        if (downloading || (list != null && list.size() == 0)) {
            stopAnimation(downloadAnimation);
        }
    }
}
