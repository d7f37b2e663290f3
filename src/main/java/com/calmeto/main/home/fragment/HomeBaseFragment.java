/*
 * Relays updates from a shared downloads LiveData to subclasses, turning each item of every list
 * into a delayed onDownloadProgress call. The subscription is made in onCreate with the fragment
 * as lifecycle owner and removed in onDestroy. The resumed and viewDetached flags are kept in step
 * with the lifecycle for subclasses to read.
 */
package com.calmeto.main.home.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.common.unit.GuardedHandler;
import com.calmeto.main.view.PageStateLayout;

import java.util.List;

public class HomeBaseFragment extends BaseFragment {

    protected PageStateLayout pageStateLayout;
    protected boolean resumed;

    protected boolean loaded = false;
    protected boolean viewDetached = true;
    protected boolean pendingLoad = false;

    private GuardedHandler handler = new GuardedHandler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Subscribing here with the fragment, not its view, as owner keeps updates flowing
            // from creation to destruction; a failure from the facade is swallowed so creation
            // still completes.
            subscribeDownloads();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDetached = true;
    }

    @Override
    public void onDestroy() {
        unsubscribeDownloads();
        super.onDestroy();
    }

    public void subscribeDownloads() {
        HomeBaseFragment that = this;
        // LiveData delivers only while this owner is at least started, and replays the latest list
        // when it becomes active again.
        DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().observe(this, downloads -> {
            that.onDownloadsChanged(downloads);
        });
    }

    private void onDownloadsChanged(List<DownloadItemData> downloads) {
        for (DownloadItemData downloadItemData : downloads) {
            try {
                int status = downloadItemData.getStatus().getId();
                final String url = downloadItemData.getUrl();
                final int groupStatus = downloadItemData.getGroupStatus();
                final int progress = downloadItemData.getProgress();

                // Values are read now and captured, so each callback sees the item as it was; a
                // list of three items gives three posts, each 200 ms later, in list order. A
                // failure reading one item skips just that item.
                handler.postDelayed(() -> {
                    onDownloadProgress(url, progress, status, groupStatus);
                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void unsubscribeDownloads() {
        // Drops every observer owned by this fragment on both feeds, including any a subclass
        // registers on the item feed with this owner.
        DownloadFileFacade.Companion.getInstance().getDownloadsLiveData().removeObservers(this);
        DownloadFileFacade.Companion.getInstance().getItemLiveData().removeObservers(this);
    }


    /**
     * Hook for subclasses; status is the status id, and the default does nothing.
     */
    public void onDownloadProgress(String url, int progress, int status, int groupStatus) {

    }
}
