/*
 * Shows saved status items one per page in a vertical pager and plays the selected video with a
 * single shared player, whose view is moved into whichever page is current. Paging callbacks from
 * the layout manager drive playAt. playAt wires the page's buttons, reattaches the player view,
 * prepares the media from a URL the preload manager supplies and starts preloading the following
 * items. The item list comes from StatusSaverManager. A download copies the file on a background
 * executor and marks the item selected both in the local list and in the manager's list. On
 * resume, a pending refresh re-observes the download list and redraws the current page's download
 * button; onDestroy releases the preload manager, the player view and the player.
 */
package com.download.ytb.home.saver;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.music.VideoBean;
import com.syrenor.videoplayer.exo.PlayerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.common.unit.AnalyticsReporter;
import com.common.unit.FileUtil;
import com.common.unit.report.ReportPayload;
import com.download.ytb.home.saver.adapter.StatusVideoAdapter;
import com.download.ytb.home.saver.dialog.WhatsAppGuideDialog;
import com.download.ytb.home.saver.manager.StatusSaverManager;
import com.download.ytb.shorts.listener.PagerListener;
import com.download.ytb.shorts.manager.ViewPagerLayoutManager;
import com.download.ytb.shorts.preload.ShortsManager;
import com.calmeto.main.share.ShareHelper;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import free.speedvpn.video.downloader.R;
import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.ThreadPools;

public class StatusSaverDetailFragment extends Fragment {

    protected View rootView;
    private RecyclerView recyclerView;
    private StatusVideoAdapter adapter;
    private List<VideoBean> statusList;
    private int initPosition;
    private PlayerView playerView;
    private SimpleExoPlayer player;

    private ViewPagerLayoutManager layoutManager;
    private ShortsManager shortsManager;
    /**
     * Page whose media is loaded into the player; -1 means none. That value makes playAt treat any
     * page as new and makes preloadThumbnails return at once. The retry click resets it to -1 to
     * force a reload of the same page.
     */
    private int currentPosition = -1;
    private int previousPosition = -1;
    /**
     * True between onResume and onPause. It gates autoplay in preparePlayback, preloading, and the
     * delayed hiding of the player view.
     */
    private boolean resumed = false;
    /**
     * Set in onSwipeChanged as the inverse of its isContinue flag, then passed to the preload
     * manager's scroll callbacks.
     */
    private boolean isSwiping = false;
    /**
     * Cover of the page that was last hidden once playback became ready. A starting swipe shows it
     * again, and reselecting the same page hides it again.
     */
    private ImageView pendingCover;
    private StatusVideoAdapter.ShareClickListener itemClickListener;
    /**
     * Media kind of the current page (video, gif or pic), set in playAt and used as the title of
     * every analytics segment sent from this page.
     */
    private String title;

    /**
     * Creates the fragment with the start page index in its arguments; init reads it back and uses
     * 0 when the key is absent.
     */
    public static StatusSaverDetailFragment newInstance(int position) {
        StatusSaverDetailFragment fragment = new StatusSaverDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("init_position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_status_saver_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads rootView, which onCreateView has set before this call.
        init();
    }

    private void initClickListener() {
        itemClickListener = position -> shareStatusAt(position);
    }

    /**
     * Logs the share click and hands the item to the share helper; position indexes statusList, so
     * it must be in range for the list currently held there.
     */
    private void shareStatusAt(int position) {
        reportEvent(
                statusList.get(position).getDisplayName(),
                "status_detail_click_share"
        );
        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment("share");
        segment.setTitle(title);
        AnalyticsFacade.registerListener("sd_statussaver_detailpage_click", segment);
        ShareHelper.getInstance().share(requireContext(), statusList.get(position).convertToDownloadItemData());
    }

    /**
     * Order matters here. The adapter needs statusList, and setupLayoutManager comes last because
     * its first layout calls playAt, which uses the adapter, player and playerView made here. One
     * player and one player view serve the whole fragment and are reused by every page.
     */
    protected void init() {
        if (getArguments() != null) {
            initPosition = getArguments().getInt("init_position", 0);
        }

        shortsManager = ShortsManager.getInstance(BaseApplication.getInstance());
        recyclerView = rootView.findViewById(R.id.status_saver_rcy);
        statusList = StatusSaverManager.getInstance().getItems();

        initClickListener();
        adapter = new StatusVideoAdapter(requireContext(), statusList);
        adapter.setShareListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        playerView = new PlayerView(requireContext());
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        playerView.setResizeMode(0);
        DefaultBandwidthMeter dataSourceFactory = new DefaultBandwidthMeter.Builder(requireContext()).build();
        AdaptiveTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireContext(), trackSelectionFactory);
        player = new SimpleExoPlayer.Builder(requireContext()).setBandwidthMeter(dataSourceFactory).setTrackSelector(trackSelector).build();

        setupLayoutManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Before any page has been prepared, this only sets the flag on an empty player.
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        // Skipped while currentPosition is still -1, so on first display preloading starts from
        // playAt instead.
        preloadThumbnails(currentPosition);
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }

        // The pending flag is cleared before re-observing, so the refresh is handled once and
        // later resumes do not repeat it.
        if (StatusSaverManager.getInstance().isRefreshPending()) {
            StatusSaverManager.getInstance().setRefreshPending(false);
            observeDownloads();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        if (playerView != null) {
            // hide the player view shortly after pausing, unless the fragment is resumed again
            playerView.postDelayed(() -> hidePlayerView(), 150);
        }
    }

    private void hidePlayerView() {
        if (playerView != null && !resumed) {
            playerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Installs the paging layout manager, jumps to the start page and routes paging callbacks. The
     * first layout and each page selection go to playAt, a swipe re-shows the last hidden cover,
     * and scroll state changes go to the preload manager with the current page.
     */
    private void setupLayoutManager() {
        layoutManager = new ViewPagerLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        // Scrolling before the listener is set makes the start page the one laid out first, which
        // onInitialLayout then plays.
        recyclerView.scrollToPosition(initPosition);

        layoutManager.setOnViewPagerListener(new PagerListener() {
            @Override
            public void onInitialLayout() {
                // initialize first item
                playAt(initPosition);
            }

            @Override
            public void onSwipeChanged(boolean isContinue, int position) {
                isSwiping = !isContinue;
                if (pendingCover != null) {
                    pendingCover.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position, boolean isBottom) {
                playAt(position);
            }

            @Override
            public void onPageStateChanged(int state) {
                // Any state other than idle, whether dragging or settling, is reported as
                // scrolling.
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    shortsManager.onScrollIdle(currentPosition, isSwiping, true);
                } else {
                    shortsManager.onScrolling(currentPosition, isSwiping, true);
                }
            }
        });
    }

    /**
     * Makes the page at position the playing page. Reselecting the current page only hides the
     * cover again. Otherwise the page's view must already be laid out, and its retry box, play
     * icon and tap handlers are reset before the player is moved in and prepared. Example: swiping
     * from page 2 to 3 calls playAt(3); currentPosition becomes 3 before preparation, so
     * preloading covers pages 3 through 10.
     */
    private void playAt(int position) {
        if (position == currentPosition) {
            if (pendingCover != null) {
                pendingCover.setVisibility(View.GONE);
            }
            return;
        }

        View itemView = layoutManager.findViewByPosition(position);
        // Returns before currentPosition changes when the page is not laid out, so a later call
        // for the same position still runs in full.
        if (itemView == null) return;
        VideoBean videoBean = (VideoBean) adapter.getData().get(position);
        if (videoBean == null) return;

        ViewGroup viewGroup = itemView.findViewById(R.id.rl_container);
        ImageView iv_play = viewGroup.findViewById(R.id.iv_play);
        ImageView iv_cover = viewGroup.findViewById(R.id.iv_cover);
        ImageView iv_download = viewGroup.findViewById(R.id.iv_download);
        TextView iv_download_text = viewGroup.findViewById(R.id.iv_download_text);
        ImageView iv_favorite = viewGroup.findViewById(R.id.iv_favorite);
        ProgressBar pb_loading = viewGroup.findViewById(R.id.pb_loading);
        LinearLayout linearLayout = viewGroup.findViewById(R.id.ll_load_failed);
        linearLayout.setVisibility(View.GONE);

        // Only names ending in .mp4, compared in lower case, get a retry handler. Resetting
        // currentPosition to -1 defeats the same-page check, so playAt reloads this page.
        if (videoBean.getDisplayName().toLowerCase().endsWith(".mp4")) {
            linearLayout.setOnClickListener(v -> {
                linearLayout.setVisibility(View.GONE);
                currentPosition = -1;
                playAt(position);
            });
        }

        iv_play.setVisibility(View.GONE);
        if (videoBean.getDisplayName().toLowerCase().endsWith(".mp4")) {
            // Tapping a video page toggles play and pause on the shared player and shows the play
            // icon while paused.
            viewGroup.setOnClickListener(view -> {
                if (player.isPlaying()) {
                    player.setPlayWhenReady(false);
                    iv_play.setVisibility(View.VISIBLE);
                } else {
                    player.setPlayWhenReady(true);
                    iv_play.setVisibility(View.GONE);
                }
            });
        }

        // Must be set before preparePlayback and preloadThumbnails, which read it.
        currentPosition = position;
        attachPlayerTo(viewGroup);
        preparePlayback(currentPosition);
        // preload thumbnails
        preloadThumbnails(currentPosition);

        HashMap<String, String> hashMap = new HashMap<>();
        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
        // isSelected marks an item already saved; both the button look and the analytics attribute
        // follow it.
        if (videoBean.isSelected()) {
            segment.setArrt("downloaded");
            hashMap.put("down_status", "downloaded");
            iv_download.setImageResource(R.drawable.bg_status_details_downloaded);
            iv_download_text.setText(R.string.downloaded_text);
        } else {
            segment.setArrt("not_downloaded");
            hashMap.put("down_status", "not_download");
            iv_download.setImageResource(R.drawable.bg_status_details_circle_gray);
            iv_download_text.setText(R.string.download);
        }
        // The name suffix decides the kind: .mp4 gives video, .gif gives gif, anything else gives
        // pic. For example, IMG.JPG lowercases to img.jpg and gives pic.
        if (videoBean.getDisplayName().toLowerCase().endsWith(".mp4")) {
            hashMap.put("type", "video");
            title = "video";
        } else if (videoBean.getDisplayName().toLowerCase().endsWith(".gif")) {
            hashMap.put("type", "gif");
            title = "gif";
        } else {
            hashMap.put("type", "pic");
            title = "pic";
        }
        segment.setTitle(title);
        AnalyticsFacade.registerListener("sd_statussaver_detailpage_show", segment);
        AnalyticsReporter.logEventWithParams("status_detail_view", hashMap);
        // Both handlers capture this page's position and views, so they act on the item that was
        // shown when the page was played.
        iv_download.setOnClickListener((v) -> onDownloadClick(position, iv_download, iv_download_text, v));
        iv_favorite.setOnClickListener(v -> repostStatus(videoBean, v));
    }

    /**
     * A first click logs the click and copies the file on a background executor. An item already
     * marked saved only gets a toast.
     */
    private void onDownloadClick(int position, ImageView imageView, TextView textView, View v) {

        VideoBean videoBean = (VideoBean) adapter.getData().get(position);
        if (!videoBean.isSelected()) {
            ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment("download");
            segment.setTitle(title);
            AnalyticsFacade.registerListener("sd_statussaver_detailpage_click", segment);
            reportEvent(
                    videoBean.getDisplayName(),
                    "status_detail_click_dwonload"
            );
            ThreadPools.executeSerial(() -> downloadFile(position, imageView, textView));
        } else {
            Toast.makeText(
                    requireContext(),
                    getString(R.string.main_status_saver_detail_downloaded_toast),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Runs off the main thread. It copies from the item's folder to the save directory under the
     * same name; the directory string is joined directly to the name, so it has to end with a
     * separator. Only a result of 0 counts as success; any other result leaves the item and the
     * button unchanged.
     */
    private void downloadFile(int position, ImageView imageView, TextView textView) {
        VideoBean item = statusList.get(position);
        int st = FileUtil.copyFile(
                item.getParentFolder() + "/" + item.getDisplayName(),
                StatusSaverActivity.saveDir + item.getDisplayName()
        );
        if (st == 0) {
            StatusSaverManager.getInstance().setUpdate(true);
            item.setSelected(true);

            // Marks the manager's entry at the same index as well, which matters once a refresh
            // has replaced statusList with a different list.
            VideoBean videoBean1 = (VideoBean) StatusSaverManager.getInstance().getItems().get(position);
            videoBean1.setSelected(true);

            if (imageView != null) {
                // View updates are posted to the view because this method runs on a background
                // thread.
                imageView.post(() -> setDownloadedState(textView, imageView));
            }

            // Videos and other files are registered with the download facade through separate
            // calls, with the same destination path built as for the copy.
            if (item.getDisplayName().toLowerCase().endsWith(".mp4")) {
                DownloadFileFacade.Companion.getInstance().addLocalVideo(
                        StatusSaverActivity.saveDir + item.getDisplayName()
                );
            } else {
                DownloadFileFacade.Companion.getInstance().addLocalFile(
                        StatusSaverActivity.saveDir + item.getDisplayName()
                );
            }
        }
    }

    /**
     * Switches the download button to its saved look.
     */
    private static void setDownloadedState(TextView textView, ImageView imageView) {
        textView.setText(R.string.downloaded_text);
        imageView.setImageResource(R.drawable.bg_status_details_downloaded);
    }

    /**
     * Logs the click, then reposts through the share helper only if the app whose package the
     * guide dialog names is installed; otherwise a toast is shown.
     */
    private void repostStatus(VideoBean item, View v) {
        reportEvent(
                item.getDisplayName(),
                "status_detail_click_repost"
        );
        if (WhatsAppGuideDialog.isAppInstalled(WhatsAppGuideDialog.whatsAppPackage)) {
            ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment("repost");
            segment.setTitle(title);
            AnalyticsFacade.registerListener("sd_statussaver_detailpage_click", segment);
            ShareHelper.getInstance().repost(requireContext(), item.convertToDownloadItemData());
        } else {
            Toast.makeText(
                    requireContext(),
                    getString(R.string.main_status_saver_detail_toast),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * preload thumbnails and media of up to 8 items starting at the given position
     */
    private void preloadThumbnails(int currentPosition) {
        // The guard reads the field while the loop uses the parameter; every call here passes the
        // field, so both hold the same value. Example: with 12 items and current page 7, pages 7
        // to 11 are preloaded and the loop stops at the end of the list.
        if (this.currentPosition == -1 || adapter == null || adapter.getData() == null || !resumed) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            int adapterItemCount = adapter.getData().size();
            int position = currentPosition + i;
            if (position >= adapterItemCount) break;

            VideoBean videoBean = (VideoBean) adapter.getData().get(position);
            // A null entry stops the loop rather than being skipped.
            if (videoBean == null) break;

            // Glide loads the image into its cache with no target. Returning true on success tells
            // Glide the result is handled, and returning false on failure lets its default
            // handling run.
            Glide.with(BaseApplication.getInstance())
                    .load(videoBean.getFileAbsName())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return true;
                        }
                    }).preload();

            // Hands the preload manager the same folder-plus-name path that preparePlayback
            // resolves, together with the item's position.
            shortsManager.preload(videoBean.getParentFolder() + "/" + videoBean.getDisplayName(), position, true);
        }
    }

    /**
     * Pauses the shared player and detaches its listener, then moves the single player view from
     * its previous page into container. Adding it at index 0 draws it beneath the page's cover,
     * icons and buttons. preparePlayback re-adds the listener.
     */
    private void attachPlayerTo(ViewGroup container) {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.removeListener(playerListener);
        }

        ViewGroup parent = (ViewGroup) playerView.getParent();
        if (parent != null) {
            // A view can have only one parent, so it is removed from the old page first; adding it
            // while still attached would throw.
            parent.removeView(playerView);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        playerView.setLayoutParams(layoutParams);
        container.addView(playerView, 0);
    }


    /**
     * One listener shared by every page. It always acts on currentPosition, not on the page that
     * was current when it was attached.
     */
    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 3: ready
            if (playbackState == 3 && playWhenReady) {
                showCoverAfterDelay();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (previousPosition != currentPosition) {
                previousPosition = currentPosition;
            }
        }

        @Override
        public void onPlayerError(final ExoPlaybackException e) {
            // On any playback error the spinner is hidden and, for video items, the retry box
            // appears.
            hideLoading();
            int type = e.type;
        }
    };

    private void hideLoading() {
        View itemView = layoutManager.findViewByPosition(currentPosition);
        if (itemView == null) return;
        VideoBean videoBean = (VideoBean) adapter.getData().get(currentPosition);
        ViewGroup viewGroup = itemView.findViewById(R.id.rl_container);
        ProgressBar pb_loading = viewGroup.findViewById(R.id.pb_loading);
        LinearLayout linearLayout = viewGroup.findViewById(R.id.ll_load_failed);
        if (pb_loading.isShown()) {
            pb_loading.setVisibility(View.GONE);
        }

        if (videoBean.getDisplayName().toLowerCase().endsWith(".mp4")) {
            // show the load-failed view for video items
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the player is ready and set to play. After 200 ms, a single tick, the cover and
     * spinner are hidden, and the cover is kept in pendingCover so the next swipe can show it
     * again.
     */
    private void showCoverAfterDelay() {
        View itemView = layoutManager.findViewByPosition(currentPosition);
        if (itemView == null) return;
        ViewGroup viewGroup = itemView.findViewById(R.id.rl_container);
        ImageView iv_cover = viewGroup.findViewById(R.id.iv_cover);
        ProgressBar pb_loading = viewGroup.findViewById(R.id.pb_loading);
        ImageView iv_play = viewGroup.findViewById(R.id.iv_play);
        iv_play.setVisibility(View.GONE);

        // hide the cover and loading indicator after a short delay
        CountDownTimer timer = new CountDownTimer(200, 200) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (iv_cover != null) {
                    iv_cover.setVisibility(View.GONE);
                    pb_loading.setVisibility(View.GONE);
                    pendingCover = iv_cover;
                }
            }
        };
        timer.start();
    }

    /**
     * Asks the download facade to query its private list and observes the result for this
     * fragment's lifecycle. Observers owned by this fragment are removed first, so repeated
     * refreshes do not stack callbacks. The button views are looked up once, for the page current
     * at this moment.
     */
    private void observeDownloads() {
        View itemView = layoutManager.findViewByPosition(currentPosition);
        if (itemView == null) return;
        ViewGroup viewGroup = itemView.findViewById(R.id.rl_container);
        ImageView iv_download = viewGroup.findViewById(R.id.iv_download);
        TextView iv_download_text = viewGroup.findViewById(R.id.iv_download_text);

        DownloadFileFacade.Companion.getInstance().queryByKey(DownloadFileFacade.ListKey.PrivateKey.INSTANCE);
        DownloadFileFacade.Companion.getInstance().getPrivateLiveData().removeObservers(StatusSaverDetailFragment.this);
        DownloadFileFacade.Companion.getInstance().getPrivateLiveData().observe(StatusSaverDetailFragment.this, (list) -> {
            onStatusesLoaded(iv_download, iv_download_text, list);
        });
    }

    /**
     * Passes the observed list to the manager, which calls back with the rebuilt status list.
     */
    private void onStatusesLoaded(ImageView iv_download, TextView iv_download_text, List mapList) {
        StatusSaverManager.getInstance().refreshWithItems(mapList, newList -> {
            onListUpdated(iv_download, iv_download_text, newList);
        });
    }

    private void onListUpdated(ImageView iv_download, TextView iv_download_text, List newList) {

        // An empty result, or one without the current index, is ignored, and the current list is kept.
        if (newList.size() == 0 || currentPosition < 0 || currentPosition >= newList.size()) return;
        // From here on, later downloads and shares index into the new list.
        statusList = newList;
        VideoBean videoBean = (VideoBean) newList.get(currentPosition);
        if (recyclerView != null) {
            // The redraw is posted to the recycler view so it runs on the main thread.
            recyclerView.post(() -> refreshItemState(videoBean, iv_download, iv_download_text));
        }
    }

    /**
     * Gives the adapter the new list, returns to the current page, and then sets the download
     * button from the item's saved flag.
     */
    private void refreshItemState(VideoBean videoBean, ImageView iv_download, TextView iv_download_text
    ) {
        adapter.updateData(statusList, false);
        recyclerView.scrollToPosition(currentPosition);
        if (videoBean.isSelected()) {
            iv_download.setImageResource(R.drawable.bg_status_details_downloaded);
            iv_download_text.setText(R.string.downloaded_text);
        } else {
            iv_download.setImageResource(R.drawable.bg_status_details_circle_gray);
            iv_download_text.setText(R.string.download);
        }
    }

    /**
     * Builds a progressive media source from the URL the preload manager returns for the item's
     * file path, wraps it in a concatenating source and prepares the shared player. It plays at
     * once only while resumed; otherwise onResume starts it.
     */
    private void preparePlayback(int position) {
        VideoBean videoBean = (VideoBean) adapter.getData().get(position);
        String originPath = videoBean.getParentFolder() + "/" + videoBean.getDisplayName();
        String url = shortsManager.getPlayUrl(originPath, true);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), "exoplayerdemo"));
        Uri uri = Uri.parse(url);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource(mediaSource);
        playerView.setPlayer(player);
        player.prepare(concatenatingMediaSource);
        // Re-adds the listener that attachPlayerTo removed, keeping one registration per
        // preparation.
        player.addListener(playerListener);
        player.setPlayWhenReady(resumed);
    }

    /**
     * Sends stage to the analytics reporter as the event name.
     */
    private void reportEvent(String path, String stage) {

        Map<String, String> hashMap = new HashMap<>();
        if (path.toLowerCase().endsWith(".mp4")) {
            hashMap.put("type", "video");
        } else if (path.toLowerCase().endsWith(".gif")) {
            hashMap.put("type", "gif");
        } else {
            hashMap.put("type", "pic");
        }
        AnalyticsReporter.logEvent(stage);

    }

    /**
     * Records a download-button click segment, titled with the current page's kind.
     */
    public void reportDownloadClick(){
        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment("download_btn");
        segment.setTitle(title);
        AnalyticsFacade.registerListener("sd_statussaver_detailpage_click", segment);
    }

    @Override
    public void onDestroy() {
        // Releases the preload manager, then tears down the player view and the player. Both
        // fields are set to null, so the null checks in onResume, onPause and hidePlayerView skip
        // them afterwards.
        super.onDestroy();
        shortsManager.release();
        if (playerView != null) {
            playerView.stop();
            playerView.reset();
            playerView.recycle();
            playerView.releaseResources();
            playerView.releaseVideoComposer();
            playerView = null;
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
