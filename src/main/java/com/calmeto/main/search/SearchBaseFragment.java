/*
 * Loads the "hotkey" titles for a search type key, first from SearchDataCache and otherwise
 * through SearchKeywordHelper. The titles go into hotkeyTitles, which subclasses hand to their
 * list adapter, and the adapter is then told to redraw. The requesting flag is true only while a
 * network request is in flight, and subclasses check it to avoid duplicate requests. When nothing
 * can be shown, the error layout appears and a local broadcast carrying the key is sent.
 * Subclasses must set view and loadingListener before results arrive, because showHotkeys and the
 * callbacks use them.
 */
package com.calmeto.main.search;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.net.ErrorCode;
import com.common.unit.ui.Logger;
import com.calmeto.main.home.fragment.BaseFragment;
import com.calmeto.main.home.fragment.HomeBaseFragment;
import com.calmeto.main.search.bean.HotkeyListBean;
import com.calmeto.main.search.suggest.SearchDataCache;
import com.calmeto.main.search.ui.SearchKeywordHelper;
import com.calmeto.main.search.ui.SearchNetErrorView;
import com.calmeto.main.start.DvbApplication;

import java.util.ArrayList;
import java.util.List;

public class SearchBaseFragment extends HomeBaseFragment {

    /**
     * Created on first use and reused. Each loadHotkeys call installs a new callback, replacing
     * the previous one.
     */
    private  SearchKeywordHelper hotkeyRequester;

    protected  String type ;

    protected List<String> hotkeyTitles = new ArrayList<>();
    protected HotkeyListBean hotkeyListBean;
    protected boolean requesting = false;
    protected SearchNetErrorView loadingListener;
    protected View view;

    protected void loadHotkeys(RecyclerView.Adapter adapter, Fragment fragment, final String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        HotkeyListBean bean = SearchDataCache.getInstance().getHotkeyList(key);
        // A cached list is used only when it is non-empty. In that case no request is made and
        // requesting is left unchanged.
        if (bean != null && bean.list != null && bean.list.size() > 0) {
            showHotkeys(adapter, bean);
            return;
        }

        if (hotkeyRequester == null) {
            hotkeyRequester = new SearchKeywordHelper(this);
        }
        hotkeyRequester.setCallback(new SearchKeywordHelper.KeywordCallback() {
            @Override
            public void onHotkeysLoaded(HotkeyListBean bean) {
                // The flag is cleared before the usability check, so a fragment that is no longer
                // usable does not stay stuck in the requesting state.
                requesting = false;
                if (!BaseFragment.isFragmentUsable(fragment)) {
                    return;
                }
                showHotkeys(adapter, bean);
                Logger.d("mtest", " musicLangBean onSuccess ");
            }

            @Override
            public void onError(int code, String err) {
                requesting = false;
                if (code == ErrorCode.NET.getId()) {

                }
                if (!BaseFragment.isFragmentUsable(fragment)) {
                   return;
                }
                Logger.d("mtest", " getHotkeyListType onFailure  ");
                // Acts only when no titles are shown yet, so titles that are already visible
                // survive a failed refresh. Both error codes lead to the same layout.
                if (hotkeyTitles.size() <= 0) {
                    if (code == ErrorCode.NET.getId()) {
                        if (loadingListener != null) {
                            loadingListener.showLayout();
                        }

                    } else {

                        if (loadingListener != null) {
                            loadingListener.showLayout();
                        }

                    }
                    Intent intent = new Intent();
                    intent.setAction("action_handle_remove_hot_search");
                    // This broadcast carries the key passed to loadHotkeys, while the ones in
                    // showHotkeys carry the type field.
                    intent.putExtra("key", key);
                    LocalBroadcastManager.getInstance(DvbApplication.getContext()).sendBroadcast(intent);
                }
            }
        });
        Logger.d("mtest", "request adultcatetag type: " + key);
        // Set before the request is started, and the error layout is hidden while it runs.
        requesting = true;
        if (loadingListener != null) {
            loadingListener.hideLayout();
        }
        hotkeyRequester.loadKeywords(key, null, false);
    }


    /**
     * Refills hotkeyTitles in place instead of replacing it, so an adapter holding that same list
     * sees the new titles after notifyDataSetChanged.
     */
    private void showHotkeys(RecyclerView.Adapter adapter, HotkeyListBean bean) {
        if (bean == null) {
            Logger.e("mtest", "HotkeyListBean is null");
            return;
        }
        if (bean.list != null && bean.list.size() > 0) {
            hotkeyListBean = bean;
            if (hotkeyTitles != null) {
                hotkeyTitles.clear();
            }
            for (HotkeyListBean.ListBean listItem : bean.list) {
                hotkeyTitles.add(listItem.title);
            }

            if (adapter != null) {
                // view must already be set whenever an adapter is passed.
                view.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
            if (hotkeyTitles.size() <= 0) {
                if (loadingListener != null) {
                    loadingListener.showLayout();
                }
                Intent intent = new Intent();
                intent.setAction("action_handle_remove_hot_search");
                intent.putExtra("key", type);
                LocalBroadcastManager.getInstance(DvbApplication.getContext()).sendBroadcast(intent);
            }
        } else {
            Logger.e("mtest", "bean.list is null");
            // A null or empty list only triggers the error path when no titles are shown yet;
            // otherwise the previous titles stay.
            if (hotkeyTitles != null && hotkeyTitles.size() <= 0) {
                if (loadingListener != null) {
                    loadingListener.showLayout();
                }
                Intent intent = new Intent();
                intent.setAction("action_handle_remove_hot_search");
                intent.putExtra("key", type);
                LocalBroadcastManager.getInstance(DvbApplication.getContext()).sendBroadcast(intent);
            }
        }

    }
}
