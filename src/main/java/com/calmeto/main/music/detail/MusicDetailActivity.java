/*
 * Shows one music playlist: a header, a paged track list, and buttons to play all, select tracks
 * or download all. The data comes either from a bean in the intent or, given only an id, from a
 * server lookup applied on the main looper. Either way the same chain runs: title bar, header,
 * list, first page, page-view report. More pages load when the list is scrolled to its end while a
 * token remains. Playback events mark the playing track, and the download observers registered in
 * onStart toggle a title-bar animation.
 */
package com.calmeto.main.music.detail;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicQueue;
import com.syrenor.spn.music.MusicUtils;
import com.syrenor.spn.music.service.PlaybackEvent;
import com.syrenor.spn.permission.PermissionHelper;
import com.common.unit.AnalyticsReporter;
import com.common.unit.DebugConfig;
import com.common.unit.GuardedHandler;
import com.common.unit.google.GoogleControlLottieAnimationView;
import com.common.unit.net.GsonRequestCallback;
import com.common.unit.ui.DensityUtil;
import com.calmeto.main.music.bean.MusicListBean;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.calmeto.main.util2.ImageLoadHelper;
import com.calmeto.main.util2.ResourceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.common.unit.FileUtil;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.ui.main.TorrentListItem;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;

public class MusicDetailActivity extends SwipeBackActivity implements View.OnClickListener {


    private GuardedHandler mainHandler = new GuardedHandler();
    private String from = "";
    /**
     * Paging cursor sent with each page request and replaced by each response's next_page_token.
     * An empty value stops scroll-triggered loads.
     */
    private String nextPageToken = "";
    private RecyclerView recyclerView;
    private RelativeLayout titleLayout;
    private ImageView backButton;
    private LottieAnimationView downloadLottie;
    private ImageView downloadIcon;
    /**
     * Shared by both download observers. It is true when the last item scanned was not running and
     * no running item came after it.
     */
    private boolean hasUnfinishedDownload;
    private MusicListBean musicBean;
    private org.pridevex.libretorrent.ui.main.MainViewModel viewModel;
    /**
     * Stays null until the first page arrives. After that it holds every loaded track in order and
     * is shared with playback, selection and download-all.
     */
    private List<AudioBean> audioList;
    private ImageView coverImage;
    private TextView titleView;
    private TextView descView;
    private GoogleControlLottieAnimationView downButton;
    private ImageView editButton;
    private RelativeLayout playLayout;
    private String id;
    private MusicListAdapter musicListAdapter;
    /**
     * Cover size in pixels, computed once in onCreate from a 148dp height and the width:height
     * ratio extra.
     */
    private float imageWidth;
    private float imageHeight;
    private boolean isCircle = false;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Id of the track last reported as playing, so tracks from pages loaded later start with the
     * right isplay flag.
     */
    private String playingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        musicBean = getIntent().getParcelableExtra("key_musicListBean");
        String musicId = getIntent().getStringExtra("musicId");
        from = getIntent().getStringExtra("from");
        String ratioStr = getIntent().getStringExtra("key_ratio");
        float ratio = 1;
        try {
            isCircle = false;
            // The ratio extra is either "circle", which only sets isCircle and leaves ratio at 1,
            // or "W:H". For example, "16:9" gives 16 / 9 ≈ 1.78. A non-numeric part throws, the
            // exception is caught, and ratio stays 1.
            if (!TextUtils.isEmpty(ratioStr)) {
                if ("circle".equals(ratioStr)) {
                    isCircle = true;
                } else if (ratioStr.contains(":")) {
                    String[] rts = ratioStr.split(":");
                    if (rts.length == 2) {
                        float xWidth = Float.valueOf(rts[0]);
                        float xheight = Float.valueOf(rts[1]);
                        ratio = xWidth * 1f / xheight;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // With a 148dp height, "16:9" makes the width about 1.78 times the height in pixels.
        imageHeight = DensityUtil.dpToPx(DvbApplication.getContext(), 148);
        imageWidth = imageHeight * ratio;

        // With neither extra present, the activity is asked to finish, and neither branch below
        // sets anything up.
        if (musicId == null && musicBean == null) {
            finish();
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_musicdetail_layout);

        // An id takes precedence over a bean. The bean is then fetched, and setup waits for the
        // response.
        if (musicId != null) {
            loadMusicDetail(musicId);
        } else if (musicBean != null) {
            id = musicBean.id;
            setupTitleBar();
            setupHeader();
            setupRecyclerView();
            requestMusicPage();
            reportPageView();
        }

    }

    private void reportPageView() {

        // from is replaced when it is a leading part of "onebox". For example, from "onebox" and
        // title "Hits" is reported as "onebox_Hits". musicBean must already be set at this point.
        if ("onebox".startsWith(from)) {
            from = "onebox_" + musicBean.title;
        }
        AnalyticsReporter.logEventWithParam("music_list_page_view", "source", from);
    }

    private void loadMusicDetail(String musicId) {

        id = musicId;

        // An empty or unparsable result, or an error, returns without touching the views.
        ServerApi.getMusicInfo(musicId, new GsonRequestCallback() {
            @Override
            public void onResponse(String result) {
                if (TextUtils.isEmpty(result)) return;

                MusicListBean bean = null;
                try {
                    Gson gson = new Gson();
                    bean = gson.fromJson(result, MusicListBean.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    return;
                }

                if (bean != null) {
                    applyMusicBean(bean);
                }

            }

            private void applyMusicBean(MusicListBean bean) {
                // View setup must run on the UI thread, so it is posted to the main looper
                // whatever thread delivers the response. musicBean is assigned inside that post,
                // before the methods that read it.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    musicBean = bean;
                    setupTitleBar();
                    setupHeader();
                    setupRecyclerView();
                    requestMusicPage();
                    reportPageView();
                });

            }

            @Override
            public void onError(int error, String errorInfo) {

            }
        });
    }


    public void setupHeader() {


        coverImage = findViewById(R.id.music_img);
        // The cast assumes the cover's parent is a RelativeLayout. Width and height come from the
        // precomputed pixel size.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
        layoutParams.width = (int) imageWidth;
        layoutParams.height = (int) imageHeight;
        coverImage.setLayoutParams(layoutParams);

        titleView = findViewById(R.id.music_title);
        descView = findViewById(R.id.music_des);
        downButton = findViewById(R.id.music_down);
        editButton = findViewById(R.id.music_edit);
        playLayout = findViewById(R.id.music_play);

        ImageLoadHelper.loadImage(this, musicBean.img, coverImage, null, DensityUtil.dpToPx(this, 4));
        titleView.setText(musicBean.title);
        descView.setText(musicBean.subtitle);

        // All three buttons go through this activity's onClick, which dispatches on the view id.
        downButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        playLayout.setOnClickListener(this);

    }


    public void setupRecyclerView() {

        recyclerView = findViewById(R.id.rv);
        musicListAdapter = new MusicListAdapter(this);
        recyclerView.setAdapter(musicListAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // The next page loads only when scrolling has stopped, the last adapter position is on
        // screen and the list has children. For example, with 50 rows, a last visible position of
        // 49 equals 50 - 1 and triggers a request if a token remains.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = recyclerView.getAdapter().getItemCount();// 获取总条目数

                int findLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();// 获取最后一个可见的position

                int childCount = recyclerView.getChildCount();
                if (newState == RecyclerView.SCROLL_STATE_IDLE// 首先保证静止了
                        && findLastVisibleItemPosition == totalItemCount - 1// 其次保证最后一个position显示出来了
                        && childCount > 0) { // 最后保证有子View
                    if (!TextUtils.isEmpty(nextPageToken)) {
                        requestMusicPage();
                    }
                }
            }
        });

    }


    /**
     * Prevents overlapping page requests. It is set before each request and cleared in both
     * callbacks.
     */
    boolean isLoading = false;

    private void requestMusicPage() {

        if (isLoading) {
            return;
        }
        isLoading = true;
        DebugConfig.d("musiclog", "music initRequest initRequest token" + nextPageToken + ":id:" + id);
        // Asks for up to 50 tracks of this playlist, starting from the current token.
        ServerApi.listMusic(id, nextPageToken, "50", new GsonRequestCallback() {
            @Override
            public void onResponse(String result) {
                DebugConfig.d("musiclog", "music initRequest response " + result);
                // This braceless if covers only the try, so isLoading is still cleared below after
                // an empty result or a parse exception.
                if (!TextUtils.isEmpty(result))
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray jsonArray = jsonObject.optJSONArray("list");
                        if (jsonArray != null) {
                            // Created the first time a page contains a list array.
                            if (audioList == null) {
                                audioList = new ArrayList<>();
                            }
                            List<AudioBean> beanList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                AudioBean audioBean = new AudioBean();
                                JSONObject jbean = (JSONObject) jsonArray.get(i);
                                audioBean.setId(jbean.optString("id"));
                                // A track whose id matches the last reported playing id is
                                // flagged, so its row shows as playing.
                                if (audioBean.getId().equals(playingId)) {
                                    audioBean.isplay = true;
                                } else {
                                    audioBean.isplay = false;
                                }
                                audioBean.setTitle(jbean.optString("title"));
                                audioBean.url = jbean.optString("url");
                                audioBean.setDuration(jbean.optInt("duration"));
                                audioBean.setCover(jbean.optString("img"));
                                // The url string is also used as the track's content Uri.
                                audioBean.setContentUri(Uri.parse(audioBean.url));
                                beanList.add(audioBean);
                            }

                            // The append to audioList and the adapter update are posted together,
                            // so both grow in step.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    audioList.addAll(beanList);
                                    musicListAdapter.addMusicList(beanList);


                                    // The play, select and download buttons are shown here once at
                                    // least one track has loaded. The play and download-all
                                    // handlers read audioList when these buttons are clicked.
                                    if (audioList.size() > 0) {
                                        playLayout.setVisibility(View.VISIBLE);
                                        editButton.setVisibility(View.VISIBLE);
                                        downButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }

                        // The token is replaced on the callback's thread, before the posted append
                        // runs. A missing key gives an empty string, which ends scroll paging.
                        nextPageToken = jsonObject.optString("next_page_token");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                isLoading = false;
            }

            @Override
            public void onError(int error, String errorInfo) {
                DebugConfig.d("musiclog", "music initRequest onFailure " + errorInfo);
                isLoading = false;
            }
        });
    }


    /**
     * Reads musicBean.title, so it must run after musicBean is set. It also binds downloadLottie,
     * which the download observers use.
     */
    public void setupTitleBar() {

        titleLayout = findViewById(R.id.title_layout);
        TextView titlePageView = titleLayout.findViewById(R.id.title_layout_title);
        titlePageView.setText(musicBean.title);
        downloadIcon = titleLayout.findViewById(R.id.downIcon);
        backButton = titleLayout.findViewById(R.id.title_layout_back);
        downloadIcon.setVisibility(View.VISIBLE);
        downloadIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);
        downloadLottie = titleLayout.findViewById(R.id.url_bar_lottie);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observers are registered on every start, matching their removal in onStop.
        try {
            observeDownloads();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposes the torrent subscription. clear leaves the container usable for the next
        // onStart.
        compositeDisposable.clear();
        unobserveDownloads();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unobserveDownloads();
    }

    private void unobserveDownloads() {
        DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().removeObservers(this);
        DownloadFileFacade.Companion.getInstance().getItemLiveData().removeObservers(this);
    }


    private void observeDownloads() {
        // The view model is scoped to this activity, so every onStart gets back the same instance.
        viewModel = new ViewModelProvider(this).get(org.pridevex.libretorrent.ui.main.MainViewModel.class);

        compositeDisposable.add(observeTorrentList());

        DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                handleDownloads((List) o);
            }

            // Scans items in order. Each non-running item sets hasUnfinishedDownload and moves on.
            // The first running item clears the flag, starts the animation if it is not already
            // playing, and ends the scan. For example, [succeeded, running] leaves the flag false
            // with the animation on, while [succeeded] leaves it true and stops the animation. An
            // empty list leaves the flag as it was.
            public void handleDownloads(List<DownloadItemData> items) {
                // 这里是查询正在下载的任务。
                for (DownloadItemData itemData : items) {
                    try {
                        if (itemData.getStatus().getId() != DownloadItemData.DownloadStatus.RunningStatus.INSTANCE.getId()) {
                            hasUnfinishedDownload = true;
                            continue;
                        }
                        hasUnfinishedDownload = false;
                        boolean isAnimation = downloadLottie.isAnimating();

                        if (!isAnimation) {
                            startDownloadAnimation();
                        }
                    } catch (Exception e) {
                        // An item that throws is skipped, and the scan goes on to the next one.
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }

                if (hasUnfinishedDownload) {
                    mainHandler.post(() -> {
                        stopDownloadAnimation();
                    });
                }
            }
        });

        DownloadFileFacade.Companion.getInstance().getItemLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                handleLatestItem((DownloadItemData) o);
            }

            public void handleLatestItem(DownloadItemData latestItem) {
                // A latest item with succeeded status sets the "download_show_red_dot" preference.
                if (latestItem != null && latestItem.getStatus().getId() == DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE.getId()) {
                    Prefs.putBoolean("download_show_red_dot", true);
                }
            }
        });
    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.title_layout_back) {
            onBackPressed();
        } else if (view.getId() == R.id.downIcon) {
            // The file screen opens only after the permission is granted. A denial does nothing.
            PermissionHelper.getInstance().requestPermission(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {

                    Intent intent = new Intent();
                    intent.setClassName(MusicDetailActivity.this, "com.calmeto.main.myfile.MyFileActivity");
                    intent.putExtra("FROM", "search");

                    startActivity(intent);
                }

                @Override
                public void onDenied() {

                }
            }, "visit download files");

        } else if (view.getId() == R.id.music_edit) {

            AnalyticsReporter.logEvent("music_list_page_click_select");
            // The selection dialog gets the loaded track list as it stands at this moment.
            MusicSelectDialog dialog = new MusicSelectDialog(this, audioList);
            dialog.show();

        } else if (view.getId() == R.id.music_down) {
            DebugConfig.d("musiclog", "music music_down ");
            AnalyticsReporter.logEventWithParam("music_cilck_download", "sourcepage", "list_page");
            PermissionHelper.getInstance().requestPermission(view.getContext(), new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    DebugConfig.d("musiclog", "music music_down  onGranted");

                    // Asks for confirmation before queuing every loaded track.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MusicDetailActivity.this, R.style.dialog);
                    View inflate = LayoutInflater.from(MusicDetailActivity.this).inflate(R.layout.dialog_common_layout, null);
                    builder.setView(inflate);
                    AlertDialog dialog = builder.create();


                    TextView titleTv = inflate.findViewById(R.id.titleTv);
                    titleTv.setVisibility(View.GONE);
                    TextView contentTv = inflate.findViewById(R.id.contentTv);
                    contentTv.setText(ResourceUtil.getString(R.string.music_down_all));
                    View cancelTv = inflate.findViewById(R.id.cancel_tv);
                    cancelTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    View retryTv = inflate.findViewById(R.id.retry_tv);
                    retryTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Map<String, String> params = new HashMap<>();
                            params.put("source", "all");
                            params.put("amount", audioList.size() + "");
                            AnalyticsReporter.logEventWithParams("music_click_download_conform", params);
                            // A 1-based counter passed with each download, so the first track gets
                            // 1 and the second gets 2.
                            int sizeI = 1;
                            for (int i = 0; i < audioList.size(); i++) {

                                DebugConfig.d("musiclog", "music downall " + i);
                                AudioBean bean = audioList.get(i);
                                String filetype = FileUtil.getFileExtension(bean.url);
                                // When the extension reads mp4, the file name uses m4a but the
                                // mime type keeps mp4. For example, a track titled "Title" becomes
                                // "Title.m4a" with "audio/mp4".
                                if ("mp4".equals(filetype)) {
                                    filetype = "m4a";
                                }
                                String name = String.format("%s.%s", bean.getTitle(), filetype);
                                String cover = "";
                                if (!TextUtils.isEmpty(bean.getCover())) {
                                    cover = bean.getCover();
                                } else {
                                    cover = "1";
                                }

                                DownloadParam downloadParam = new DownloadParam().setUrl(bean.url).setCover(cover).setFileName(name).setTrace(true)
                                        .setSource("music_downall").setMimeType("audio/" + FileUtil.getFileExtension(bean.url));

                                downloadParam.setReferer(bean.url);
                                // A zero duration is treated as unknown and is not passed on.
                                if (bean.getDuration() != 0) {
                                    downloadParam.setDurationStr(bean.getDuration() + "");
                                }
                                DebugConfig.d("musiclog", "music downall " + i);
                                DownloadFileFacade.Companion.getInstance().startDownload(downloadParam, sizeI);
                                sizeI++;
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();


                }

                @Override
                public void onDenied() {
                }
            }, "download files");

        } else if (view.getId() == R.id.music_play) {
            AnalyticsReporter.logEventWithParam("music_start_play", "type", "music_channel");

            // The whole list becomes the play queue, and playback starts from its first track.
            MusicQueue.INSTANCE.replacePlayQueue(audioList);
            MusicUtils.startMusicPlayer(BaseApplication.getContext(), audioList.get(0).getTitle(), 0L, audioList.get(0).getCover(), audioList.get(0).url, "", false, "music_channel", true);

        }

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }


    public void startDownloadAnimation() {



        // Runs after a 100 ms delay. Visibility, asset and playback are all set together inside
        // the runnable.
        downloadLottie.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadLottie.setVisibility(View.VISIBLE);
                downloadLottie.setAnimation("download_home_face.json");
                downloadLottie.playAnimation();
            }
        }, 100);

    }

    public void stopDownloadAnimation() {
        // downloadLottie is bound in setupTitleBar, which on the id path runs only after the
        // server responds, so observers can fire before it exists.
        if (downloadLottie != null) {
            downloadLottie.cancelAnimation();
            downloadLottie.setVisibility(View.GONE);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaybackEvent event) {
        super.onEvent(event);
        // Events with no status or NOT_INIT are ignored. For any other event, playingId is worked
        // out again from scratch.
        if (event == null || event.getStatus() == PlaybackEvent.PlaybackStatus.NOT_INIT) {
            return;
        }

        playingId = "";
        if (audioList == null) {
            return;
        }
        // Only a PLAYING event whose bean id matches a track marks that track, and every other
        // track is cleared. For example, PLAYING for id "a" flags track "a" and sets playingId to
        // "a". An event with any other status clears every isplay flag.
        for (int i = 0; i < audioList.size(); i++) {
            if (event.getStatus() == PlaybackEvent.PlaybackStatus.PLAYING && audioList.get(i).getId().equals(event.getBean().getId())) {
                AudioBean bean = audioList.get(i);
                bean.isplay = true;
                audioList.set(i, bean);
                playingId = audioList.get(i).getId();
            } else {
                AudioBean bean = audioList.get(i);
                bean.isplay = false;
                audioList.set(i, bean);
            }

        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter gets the full list, so every row's playing state is redrawn.
                musicListAdapter.setMusicList(audioList);
            }
        });

        Log.e("playlog", "onEvent " + event.getStatus() + "musicModel.getMusicBean().getId()):" + event.getBean().getId());
    }

    // torrent download list observer
    private Disposable observeTorrentList() {

        // Torrent info is subscribed on the io scheduler. Each emission is filtered, wrapped and
        // sorted by the view model's rules, then passed to updateDownloadState on the main thread.
        return viewModel.observeAllTorrentsInfo()
                .subscribeOn(Schedulers.io())
                .flatMapSingle(list -> mapTorrentItems(list))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> updateDownloadState(list));
    }

    /**
     * Each emitted list becomes one Single, so flatMapSingle produces one sorted list for each
     * upstream emission.
     */
    private Single<List<TorrentListItem>> mapTorrentItems(List<TorrentInfo> list) {
        return Observable.fromIterable(list).filter(viewModel.getTorrentFilter()).map(TorrentListItem::new).sorted(viewModel.getSortingComparator()).toList();
    }

    /**
     * Uses the same scan as the LiveData observer and shares hasUnfinishedDownload with it. Unlike
     * that observer, it also stops the animation when the list is empty.
     */
    private void updateDownloadState(List list) {
        for (DownloadItemData itemData : (List<DownloadItemData>) list) {
            if (itemData.getStatus().getId() != DownloadItemData.DownloadStatus.RunningStatus.INSTANCE.getId()) {
                hasUnfinishedDownload = true;
                continue;
            }
            hasUnfinishedDownload = false;
            boolean isAnimation = downloadLottie.isAnimating();
            if (!isAnimation) {
                startDownloadAnimation();
            }
            break;
        }


        // && binds tighter than ||, so this reads as: flag set, or list non-null and empty.
        if (hasUnfinishedDownload || list != null && list.size() == 0) {
            stopDownloadAnimation();
        }

    }

}
