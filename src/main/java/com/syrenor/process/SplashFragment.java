/*
 * Shows a splash layout for about two seconds. When the ad helper returns an AdmobInterstitialAd
 * for the "back_app" placement, it tries to show that ad partway through. Timing runs through
 * mHandler: one delayed message hides the splash and another shows the ad. The ad's open callback
 * hides the splash at once, and its close callback marks the delay as used up. startCountTimestamp
 * records when the countdown began, so hideSplashIfExpired can still close the splash if the
 * delayed hide message was cancelled.
 */
package com.syrenor.process;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.calmeto.lib.ad.DlAdShowHelper;
import co.calmeto.lib.ad.interstitial.AdmobInterstitialAd;
import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.base.AdListenerAdapter;
import co.calmeto.lib.ad.country.CountryCodes;

import com.syrenor.base.AppLog;
import com.calmeto.main.splash.SplashHost;

import free.speedvpn.video.downloader.R;

public class SplashFragment extends Fragment {

    private FragmentActivity hostActivity;

    /**
     * Stays zero until onViewCreated runs, which makes hideSplashIfExpired do nothing before then.
     */
    private long startCountTimestamp = 0;

    private final int delayMillis = 2000;

    // 1001: hide the splash, 1002: show the "back_app" ad
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1001) {
                hideSplash();
            } else if (msg.what == 1002) {
                showBackAd();
            }
            return true;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = requireActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startCountTimestamp = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(1001, delayMillis);
        final AdItem adItem = new DlAdShowHelper.Builder(hostActivity).withSourceTag(CountryCodes.INSTANCE.getCountryCode(hostActivity)).withPlacements("back_app").build().showAd();
        if (adItem instanceof AdmobInterstitialAd) {
            // show the ad after half of the splash delay
            mHandler.sendEmptyMessageDelayed(1002, delayMillis/2);
        }

    }

    @Override
    public void onDestroyView() {
        // Drops pending messages so that neither hideSplash nor showBackAd runs after the view is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void shortenDelay(){
        // Moving the start back by the full delay makes any elapsed time count as expired. For
        // example, a start at 10000 ms is shortened to 8000, and a check at 10500 sees 2500 > 2000
        // and hides. The pending hide message is removed, so the splash then closes only through
        // hideSplashIfExpired.
        startCountTimestamp -= delayMillis;
        mHandler.removeMessages(1001);
    }

    private void hideSplash(){
        AppLog.d("Ad-SplashFragment","splashfragemnt hideview");
        // Cancelling everything here keeps the other pending message, hide or ad, from firing
        // after the splash is removed.
        mHandler.removeCallbacksAndMessages(null);
        if (hostActivity instanceof SplashHost){
            ((SplashHost)hostActivity).removeSplash(true);
        }
    }

    public void hideSplashIfExpired(){
        if (startCountTimestamp > 0){
            if (System.currentTimeMillis() - startCountTimestamp > delayMillis){
                hideSplash();
            }
        }
    }

    private void showBackAd(){

        final AdItem adItem = new DlAdShowHelper.Builder(hostActivity).withSourceTag(CountryCodes.INSTANCE.getCountryCode(hostActivity)).withPlacements("back_app").build().showAd();
        if (adItem instanceof AdmobInterstitialAd) {
            adItem.listener = new AdListenerAdapter() {
                @Override
                public void onAdClosed() {
                    shortenDelay();
                }

                @Override
                public void onAdOpened() {
                    hideSplash();
                    super.onAdOpened();
                }
            };
            adItem.isReady();
        }
    }
}
