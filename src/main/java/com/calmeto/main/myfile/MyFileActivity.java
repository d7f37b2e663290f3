/*
 * Hosts MyFileFragment in a swipe-back screen. onCreate stores launch extras, clears the download
 * red-dot flag, asks the ad helper for a "files" placement, attaches the fragment unless it was
 * restored, and sets up the torrent and download view models. Torrent "details opened" events are
 * subscribed in onStart and cleared in onStop, and each event opens DetailTorrentActivity. Back
 * presses leave download selection mode before closing the screen.
 */
package com.calmeto.main.myfile;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import co.calmeto.lib.ad.DlAdShowHelper;
import co.calmeto.lib.ad.analytics.AdAnalytics;
import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.country.CountryCodes;
import co.calmeto.lib.ad.interstitial.AdmobInterstitialAd;

import com.syrenor.util.StatusBarUtils;
import com.syrenor.spn.vpn.VpnManager;
import com.common.unit.AnalyticsReporter;
import com.common.unit.task.TaskScheduler;
import com.common.unit.ui.BusRegistrar;
import com.calmeto.main.home.bean.EventbusEvents;
import com.calmeto.main.myfile.download.adapter.DownloadViewModel;
import com.calmeto.main.myfile.download.adapter.DownloadViewModelFactory;
import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.calmeto.main.swipefinish.SwipeBackLayout;
import com.calmeto.main.util2.DownloadTaskFactory;

import free.speedvpn.video.downloader.R;

import org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentActivity;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;

public class MyFileActivity extends SwipeBackActivity {

    private MyFileFragment myFileFragment;
    private org.pridevex.libretorrent.ui.main.MsgMainViewModel torrentsViewModel;
    /**
     * Filled in onStart and cleared in onStop. clear() disposes the current subscriptions but
     * keeps the container usable for the next start.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private DownloadViewModel downloadViewModel;

    /**
     * Gates the delayed hide-VPN-UI event posted in onResume.
     */
    private boolean vpnUiHidden = false;
    private String from;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avtivity_my_file);
        // Writes an app-wide static field; a missing "re" extra stores 0.
        BaseApplication.versionCode = getIntent().getIntExtra("re", 0);
        VpnManager.getInstance().needRetry = true;
        Prefs.putBoolean("download_show_red_dot", false);
        AdAnalytics.INSTANCE.logShowExpected("files");
        AdItem adItem = new DlAdShowHelper.Builder(this).withSourceTag(CountryCodes.INSTANCE.getCountryCode(getApplicationContext()))
                .withPlacements("files").build().showAd();
        // Only an AdMob interstitial result is marked active and has its readiness checked.
        if (adItem instanceof AdmobInterstitialAd) {
            adItem.setActive(true);
            adItem.isReady();
        }

        // Looking the fragment up by tag lets a recreated activity reuse the restored fragment
        // instead of adding a second one.
        myFileFragment = (MyFileFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_my_file_fragment));
        if (myFileFragment == null) {
            myFileFragment = new MyFileFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.rootview, myFileFragment, getString(R.string.tag_my_file_fragment));
            fragmentTransaction.commitAllowingStateLoss();
        }
        torrentsViewModel = new ViewModelProvider(
                this).get(org.pridevex.libretorrent.ui.main.MsgMainViewModel.class);
        DownloadViewModelFactory downloadViewModelFactory = DownloadTaskFactory.getDownloadTask(this);
        downloadViewModel = new ViewModelProvider(this, downloadViewModelFactory).get(DownloadViewModel.class);
        // The observer makes the status bar transparent whatever the new selection value is.
        downloadViewModel.selectionMode.observe(this, aBoolean -> MyFileActivity.this.applyWindowSettings(aBoolean));

        // This local shadows the field; the field is assigned at the end of onCreate.
        String from = getIntent().getStringExtra("FROM");
        AnalyticsReporter.logEventWithParam("my_file_page_view","source ",from);

        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        this.from = from;
    }
    private void applyWindowSettings(Boolean aBoolean) {
       StatusBarUtils.INSTANCE.makeStatusBarTransparent(getWindow());
    }

    private void subscribeTorrents() {
        disposables.add(torrentsViewModel.observeTorrentDetailsOpened()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(torrentId -> {
                    openTorrentDetail(torrentId);
                }));
    }

    private void openTorrentDetail(String torrentId) {
        Intent detailTorrentIntent = new Intent(MyFileActivity.this, DetailTorrentActivity.class);
        detailTorrentIntent.putExtra("torrent_id", torrentId);
        startActivity(detailTorrentIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribing per start, paired with clear() in onStop, keeps one live subscription while
        // the screen is visible.
        subscribeTorrents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment's visible hint tracks the activity: true on resume, false on stop.
        if (myFileFragment != null)
            myFileFragment.setUserVisibleHint(true);

        // Opened from "home", each resume posts HideVpnUiEvent on the bus after 300 ms while
        // vpnUiHidden is false.
        if (!vpnUiHidden && "home".equals(from)) {
            TaskScheduler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BusRegistrar.post(new EventbusEvents.HideVpnUiEvent());
                }
            },300);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        disposables.clear();
        if (myFileFragment != null)
            myFileFragment.setUserVisibleHint(false);
    }

    @Override
    public void onBackPressed() {
        // While selection mode is on, Back only switches it off; otherwise it closes the screen.
        if (downloadViewModel.selectionMode.getValue()) {
            downloadViewModel.selectionMode.setValue(false);
        } else
            super.onBackPressed();
    }
}
