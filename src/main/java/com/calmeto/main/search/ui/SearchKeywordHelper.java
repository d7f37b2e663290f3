/*
 * Loads one hot-keyword category from the server, caches it in SearchDataCache, announces it with
 * a local broadcast and hands the parsed list or an error to a KeywordCallback on the UI thread.
 * loadKeywords is the entry point: it checks connectivity, then the response callback hides the
 * optional loading layout, parses, caches and finally calls dispatchResult or notifyError. Both
 * delivery methods need getActivity() from FragmentHelper. Without an activity they return early,
 * so only the cache and the broadcast take effect, as in the fragment-less use from
 * SearchDataCache.
 */
package com.calmeto.main.search.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.common.unit.ui.NetworkUtil;
import com.common.unit.FileUtil;
import com.common.unit.net.ErrorCode;
import com.common.unit.net.GsonRequestCallback;
import com.common.unit.ui.FragmentHelper;
import com.common.unit.ui.Logger;
import com.calmeto.main.home.AppDirectories;
import com.calmeto.main.home.bean.MusicPlateInfoBean;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.search.bean.HotkeyListBean;
import com.calmeto.main.search.bean.SuggestKeyBean;
import com.calmeto.main.search.suggest.SearchDataCache;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.view.PageStateLayout;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.cache.Prefs;

public class SearchKeywordHelper extends FragmentHelper {
    private String TAG = "SearchKeywordHelper";
    /**
     * Receives loaded hotkeys and network-source errors; if it stays null, results are only
     * cached.
     */
    private KeywordCallback errorView;
    private boolean pending;
    /**
     * Source tags passed to notifyError; only sourceNetwork errors reach the callback.
     */
    private final int sourceNetwork = 0;
    private final int sourceLocal = 1;
    private boolean checkAttached = true; //是否需要校验activity已经associate，一般是有UI展示的时候需要为true

    public SearchKeywordHelper() {
        super();
    }

    public SearchKeywordHelper(Fragment fragment) {
        super(fragment);
    }


    public void setCallback(KeywordCallback errorView) {
        this.errorView = errorView;
    }

    public void setCheckAttached(boolean checkAttached) {
        this.checkAttached = checkAttached;
    }

    /**
     * layout may be null, and loadLocalCache matters only when offline.
     */
    public void loadKeywords(final String keyword, final PageStateLayout layout, boolean loadLocalCache) {

        if (!NetworkUtil.isNetworkAvailable(DvbApplication.getContext())) {
            if (layout != null) {
                layout.hideLoading();
            }
            // Both branches end in a network-source error, because loadSource with sourceNetwork
            // goes straight to notifyError.
            if (loadLocalCache) {
                loadSource("", sourceNetwork, ErrorCode.NET.getId(), "网络异常");
            } else {
                notifyError(sourceNetwork, ErrorCode.NET.getId(), "网络异常");
            }

            return;
        }


        ServerApi.fetchHotkeyList(keyword, new GsonRequestCallback() {
            @Override
            public void onResponse(final String response) {
                // With checking on, a reply for a detached fragment is dropped before anything is
                // cached or reported.
                if (checkAttached && !isAttached()) {
                    Log.e("mtest", " onResponse getActivity() is null");
                    return;
                }
                // Layout changes must happen on the UI thread, so hiding is posted there while
                // parsing continues on the callback's thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (layout != null) {
                                layout.hideLoading();
                            }
                        }
                    });
                }

                Logger.d("mtest", "onResponse getMusicLangInfo response: " + response);
                // An empty body is reported as a network error, not a parse error.
                if (TextUtils.isEmpty(response)) {
                    Logger.e(TAG, "返回数据为空");
                    notifyError(sourceNetwork, ErrorCode.NET.getId(), "网络异常");
                    return;
                }

                HotkeyListBean listBean = null;
                try {
                    // A parse failure returns before the cache is touched, so an older entry for
                    // this keyword survives.
                    listBean = new Gson().fromJson(response, HotkeyListBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(sourceNetwork, ErrorCode.PARSE.getId(), "PARSE异常");
                    return;
                }

                if (SearchDataCache.getInstance() != null) {
                    // The entry is replaced even when Gson produced null, as for a body of "null",
                    // so getHotkeyList then returns null for this keyword.
                    SearchDataCache.getInstance().hotkeyCache.put(keyword, listBean);

                    // Adult words are reset on every adultcatetag reply, so a reply with an empty
                    // list clears the old words instead of keeping them.
                    if ( "adultcatetag".equals(keyword) ){
                        if ( SearchDataCache.getInstance().adultResults != null ) {
                            SearchDataCache.getInstance().adultResults.clear();
                        } else {
                            SearchDataCache.getInstance().adultResults = new ArrayList<>();
                        }
                    }

                    // 缓存成人词
                    if (listBean != null && listBean.list != null && listBean.list.size() > 0) {
                        List<SuggestKeyBean> suggestKeyBeans = new ArrayList<>();
                        // Titles are copied as they are; only adultcatetag keeps the copies, while
                        // any category with entries sends the broadcast.
                        for (int i = 0; i < listBean.list.size(); i++){
                            SuggestKeyBean suggestKeyBean = new SuggestKeyBean();
                            suggestKeyBean.setTitle(listBean.list.get(i).title);
                            suggestKeyBeans.add(suggestKeyBean);
                        }
                        if ( "adultcatetag".equals(keyword) ){
                            SearchDataCache.getInstance().adultResults.addAll(suggestKeyBeans);
                        }

                        // 本地广播更新
                            Intent intent = new Intent();
                            intent.setAction("action_handle_refresh_hot_key");
                            // Receivers get the saved download-button flag and a false tab-refresh
                            // flag along with the refresh action.
                            intent.putExtra("extra_app_switch_notify", Prefs.getBoolean("mmkv_key_need_show_download_button",false));
                            intent.putExtra("extra_app_refresh_tab",false);
                            LocalBroadcastManager.getInstance(DvbApplication.getContext()).sendBroadcast(intent);
                    }
                }
                // A null parse result is reported as a parse error after the cache and broadcast
                // steps.
                if (listBean != null) {
                    dispatchResult(listBean, null);
                } else {
                    notifyError(sourceNetwork, ErrorCode.PARSE.getId(), "PARSE异常");
                }
            }

            @Override
            public void onError(int code, final String msg) {
                // Unlike onResponse, this path ignores checkAttached and needs an activity to do
                // anything.
                if (getActivity() == null) {
                    Logger.e("mtest", "onFailure getActivity() is null");
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (layout != null) {
                            layout.hideLoading();
                        }
                    }
                });
                // Request failures are reported with the parse error code under the network
                // source, so the callback receives them.
                loadSource("", sourceNetwork, ErrorCode.PARSE.getId(), "PARSE异常");

            }
        });
    }


    /**
     * The network source only forwards the error. The local source reads the saved music plate
     * file, parses it into MusicPlateInfoBean and dispatches it, and reports a missing, empty or
     * unparsable file as a local-source error that notifyError does not forward.
     */
    private void loadSource(String keyword, int source, int errorId, String errorDesc) {
        if (source == sourceNetwork) {
            notifyError(sourceNetwork, errorId, errorDesc);
        } else if (sourceLocal == source) {
            String musicPath = AppDirectories.musicNewDir;
            File dir = new File(musicPath, "file_music_plate.txt");
            if (dir.exists()) {
                String data = FileUtil.readFile(dir);

                if (TextUtils.isEmpty(data)) {
                    notifyError(sourceLocal, errorId, errorDesc);
                    return;
                }
                MusicPlateInfoBean musicPlateInfoBean = null;
                try {
                    musicPlateInfoBean = new Gson().fromJson(data, MusicPlateInfoBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(sourceLocal, ErrorCode.PARSE.getId(), "PARSE异常");
                    return;
                }
                if (musicPlateInfoBean != null) {
                    dispatchResult(musicPlateInfoBean, null);
                } else {
                    notifyError(sourceLocal, ErrorCode.PARSE.getId(), "PARSE异常");
                }
            } else {
                notifyError(sourceLocal, errorId, errorDesc);
            }
        }
    }

    /**
     * 通知是否显示错误提示
     */
    private void notifyError(final int source, final int code, final String message) {
        if (getActivity() == null) {
            return;
        }

        // Runs on the UI thread, and errors tagged sourceLocal stop here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (source == sourceNetwork) {
                    if (errorView != null) {
                        errorView.onError(code, message);
                    }
                }
            }
        });

    }

    private void dispatchResult(final Object result, final Object oldData) {
        if (getActivity() == null) {
            return;
        }
        // Runs on the UI thread; only HotkeyListBean results reach the callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (result instanceof HotkeyListBean) {
                    if (errorView != null) {
                        errorView.onHotkeysLoaded((HotkeyListBean) result);
                    }
                } else if (result instanceof MusicPlateInfoBean) {

                }
            }
        });

    }

    /**
     * 网络请求或者解析异常回调的接口
     */
    public interface KeywordCallback {

        /**
         * Called on the UI thread with the parsed reply, which is never null.
         */
        void onHotkeysLoaded(HotkeyListBean data);

        /**
         * Called on the UI thread for network-source failures, with code taken from ErrorCode ids.
         */
        void onError(int code, String msg);
    }


}
