/*
 * Shows status items full screen in a swipeable pager that opens at the position passed to start.
 * It has a back button and a button that leads, after a permission request, to the
 * downloaded-files screen. The window draws under a transparent status bar, and the root layout is
 * padded by the status bar height to keep content below it. A Lottie animation follows active
 * downloads with the same handlers as StatusSaverActivity, fed by the downloads LiveData from
 * onCreate and by an RxJava subscription held between onStart and onStop. Its PlayerHost methods
 * return false or null, or do nothing.
 */
package com.download.ytb.home.saver;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.permission.PermissionHelper;
import com.syrenor.videoplayer.exo.PlayerController;
import com.syrenor.videoplayer.exo.PlayerHost;
import com.common.unit.ui.DensityUtil;
import com.download.ytb.home.saver.adapter.StatusSaverPagerAdapter;
import com.calmeto.main.myfile.MyFileActivity;
import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.calmeto.main.swipefinish.SwipeBackLayout;
import com.calmeto.main.view.YtbViewPager;

import free.speedvpn.video.downloader.R;

import java.util.List;

import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.ui.main.TorrentListItem;

import us.zaltemex.common.a.BaseApplication;

public class StatusSaverDetailActivity extends SwipeBackActivity implements View.OnClickListener, PlayerHost {
    private YtbViewPager viewPager;
    private StatusSaverPagerAdapter pagerAdapter;
    /**
     * The page to open first, read from the init_position extra; it defaults to 0.
     */
    private int startPosition;
    private RelativeLayout rootLayout;
    private LottieAnimationView downloadAnimation;
    private boolean downloading;
    private org.pridevex.libretorrent.ui.main.MainViewModel viewModel;
    private CompositeDisposable disposables = new CompositeDisposable();
    private Runnable pendingPlay;

    /**
     * Puts the page index into the init_position extra that onCreate reads; unlike
     * StatusSaverActivity.start, it adds no FLAG_ACTIVITY_NEW_TASK and asks for no permission.
     */
    public static void start(Context context, int position) {
        Intent intent = new Intent(context, StatusSaverDetailActivity.class);
        intent.putExtra("init_position", position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_saver_detail);
        // Runs before the padding below: the inset listener drops the top system inset, and the
        // explicit status-bar-height padding keeps the gap under the status bar.
        setupImmersiveStatus();
        startPosition = getIntent().getIntExtra("init_position", 0);
        rootLayout = findViewById(R.id.saver_detail_layout);
        rootLayout.setPadding(0, DensityUtil.getStatusBarHeight(BaseApplication.getInstance()), 0, 0);
        viewPager = findViewById(R.id.saver_detail_viewpager);
        pagerAdapter = new StatusSaverPagerAdapter(this,getSupportFragmentManager(), startPosition);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        findViewById(R.id.saver_detail_back).setOnClickListener(this);
        findViewById(R.id.saver_detail_download).setOnClickListener(this);
        // Swipe-to-close reacts only to drags that start at the left edge.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        downloadAnimation = findViewById(R.id.saver_file_lottie);
        viewModel = new ViewModelProvider(this).get(org.pridevex.libretorrent.ui.main.MainViewModel.class);
        // handleDownloadList reads downloadAnimation, which is looked up above, so this observer
        // must stay after that lookup.
        DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().observe(this, list -> {
            handleDownloadList(list);
        });
    }

    // Plays the download animation while an item is running, otherwise stops it.
    private void handleDownloadList(List<DownloadItemData> list) {
        // Example: statuses [paused, running] end with downloading false and start the animation;
        // [paused] leaves it true, so the animation is stopped below.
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
        // An empty list skips the loop, so this size check stops the animation.
        if (downloading || (list != null && list.size() == 0)) {
            stopAnimation(downloadAnimation);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscription is disposed by clear in onStop, and the container stays usable for the
        // next onStart.
        disposables.add(createSubscription());
    }

    @Override
    protected void onStop() {
        super.onStop();
        disposables.clear();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saver_detail_back:
                finish();
                break;
            case R.id.saver_detail_download:
                // If permission is denied, nothing happens.
                PermissionHelper.getInstance().requestPermission(this, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Reports the click through the adapter's item 0, not the page currently
                        // on screen, and skips reporting when that item is null.
                        StatusSaverDetailFragment detailFragment = (StatusSaverDetailFragment) pagerAdapter.getItem(0);
                        if (detailFragment != null) {
                            detailFragment.reportDownloadClick();
                        }
                        Intent intent = new Intent(StatusSaverDetailActivity.this, MyFileActivity.class);
                        // FROM tells MyFileActivity that the request came from the status detail
                        // page.
                        intent.putExtra("FROM", "status_page");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied() {
                    }
                },"visit download files");
                break;
        }
    }

    // Draws behind a transparent status bar and drops the top inset.
    protected void setupImmersiveStatus() {
        // Below API 21, the window is left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            // The listener is set before requestApplyInsets so that the first inset pass already
            // drops the top inset.
            decorView.setOnApplyWindowInsetsListener(StatusSaverDetailActivity::applyWindowInsets);
            ViewCompat.requestApplyInsets(decorView);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
    /**
     * Lets the decor view apply the insets normally first, then returns a copy with the top system
     * inset set to 0 and left, right and bottom kept. For example, insets (0, 63, 0, 126) become
     * (0, 0, 0, 126).
     */
    private static WindowInsets applyWindowInsets(View decorView, WindowInsets windowInsets) {
        WindowInsets defaultInsets = decorView.onApplyWindowInsets(windowInsets);
        return defaultInsets.replaceSystemWindowInsets(defaultInsets.getSystemWindowInsetLeft(), 0, defaultInsets.getSystemWindowInsetRight(), defaultInsets.getSystemWindowInsetBottom());
    }
    /**
     * These PlayerHost methods report no lock, no seek area, no controller, no seek bar and not
     * prepared, and the void ones do nothing.
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isInSeekArea(float x, float y, float last_x, float last_y) {
        return false;
    }

    @Override
    public PlayerController getController() {
        return null;
    }

    @Override
    public void onClickToFloatingW(View v) {

    }

    public void onEndRePlayClick(View v) {

    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    @Override
    public void hideControls() {

    }

    @Override
    public SeekBar getSeekBar() {
        return null;
    }

    @Override
    public void loadThumbnail(final ImageView imageView) {

    }

    @Override
    public void runWithPermission(Context context, Runnable onSuccess, String targetStr) {

    }

    /**
     * Removes any pending start and posts a new one 100 ms later, so only the last call in that
     * window starts the animation.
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
     * Clears a pending start before posting the stop, so a quick play-then-stop never shows the
     * view.
     */
    public void stopAnimation(LottieAnimationView lottie) {
        lottie.removeCallbacks(pendingPlay);
        lottie.post(() -> stopAnimationNow(lottie));
    }

    /**
     * Hides the view only when it is animating.
     */
    private static void stopAnimationNow(LottieAnimationView lottie) {
        if (lottie != null && lottie.isAnimating()) {
            lottie.cancelAnimation();
            lottie.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity's observers from the downloads LiveData.
        DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().removeObservers(this);
    }

    /**
     * Watches all torrents on the io scheduler, maps each emission through mapToItems and delivers
     * the result to handleDownloadListUpdate on the main thread.
     */
    private Disposable createSubscription() {
        return viewModel.observeAllTorrentsInfo()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMapSingle(items -> mapToItems(items))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(items -> handleDownloadListUpdate(items));
    }

    /**
     * Filters with the view model's filter, wraps each torrent in a TorrentListItem, sorts with
     * the view model's comparator and collects the result; an empty input yields an empty list.
     */
    private Single<List<TorrentListItem>> mapToItems(List<TorrentInfo> items) {
        return Flowable.fromIterable(items)
                .filter(viewModel.getTorrentFilter())
                .map(TorrentListItem::new)
                .sorted(viewModel.getSortingComparator())
                .toList();
    }
    /**
     * Applies the same running-item rule as handleDownloadList to each list from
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
