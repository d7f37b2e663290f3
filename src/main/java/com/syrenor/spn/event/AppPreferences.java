/*
 * Wraps the app's default SharedPreferences in static getters and setters; each setter writes
 * through applyEditor, which applies the change asynchronously. The singleton INSTANCE registers
 * itself as the change listener when the class loads, so a change to one of six keys becomes a
 * SettingObservable event built from the freshly read value. Alongside the persisted settings it
 * keeps state that lives only in the process: the cached NetType, and two network-prompt flags
 * that start false on each process start. getCurrentNetType fills the NetType lazily and also
 * registers ConnectivityReceiver.
 */
package com.syrenor.spn.event;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.syrenor.util.NetworkUtils;
import com.syrenor.process.AppContextHolder;
import com.syrenor.spn.locationbar.SearchEngineHelper.SearchEngine;
import com.common.unit.StorageUtils;
import com.calmeto.main.search.suggest.SuggestFetcher;
import us.zaltemex.common.a.BaseApplication;

public final class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String PREF_HAS_UNREAD_DOWNLOAD = "has_unread_download";
    private static final String PREF_HAS_UNREAD_SETTING = "has_unread_setting";
    private static final String PREF_TEXT_SIZE_FLOAT = "text_size_float";
    private static final String PREF_SEARCH_ENGINE_TYPE = "search_engine_type";
    private static final String PREF_AUTO_BOTTOM_BAR_COLLAPSE_TOGGLE = "pref_auto_bottom_bar_collapse_toggle";
    private static final String PREF_ENABLE_TRACING = "enable_tracing";
    private static final String PREF_RESTORE_LAST_UNCLOSED_TAB = "pref_restore_last_unclosed_tab";
    private static final String PREF_SEARCH_HISTORY_TOGGLE = "pref_search_history_toggle";
    private static final String PREF_AUTO_BOTTOM_BAR_DISCOLOR_FOLLOW_WEBPAGE = "pref_auto_bottom_bar_discolor_follow_webpage";
    private static final String PREF_DEFAULT_DOWNLOAD_DIR = "default_download_dir";
    private static final String PREF_TRACE_CLEAR_DEFAULT_ITEMS = "trace_clear_default_items";
    private static final String PREF_GRID_SITE_DEFAULT_LOADED = "grid_site_default_loaded";
    private static final String IS_PRIVATE_MODE = "is_private_mode";
    private static final String PREF_GESTURE_SWIPE_SWITCH = "gesture_swipe_switch";
    private static final String PREF_USER_AD_BLOCK = "pre_user_ad_block";

    /**
     * Declared before prefs and the static block, so it is already non-null when the static
     * initializer registers it as the listener.
     */
    public static final AppPreferences INSTANCE = new AppPreferences();

    /**
     * Resolved at class load, so AppContextHolder must already hold the application context the
     * first time any member of this class is touched.
     */
    private static final SharedPreferences prefs
            = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getAppContext());
    /**
     * Not persisted; it stays null until getCurrentNetType or setNetType fills it, and
     * ConnectivityReceiver then keeps it current.
     */
    private static NetType netType;
    private static boolean pendingNetworkPrompt;
    private static boolean networkPromptShown;
    private static BroadcastReceiver connectivityReceiver;

    static {
        // INSTANCE is held in a static field, which keeps the listener reachable while the class
        // is loaded; SharedPreferences keeps only a weak reference to registered listeners.
        prefs.registerOnSharedPreferenceChangeListener(INSTANCE);
    }

    private AppPreferences() {

    }

    /**
     * The AppPreferences argument is not read; both accessors work on the one static field, and
     * ConnectivityReceiver passes INSTANCE.
     */
    public static final NetType getNetType(AppPreferences preferences) {
        return netType;
    }

    public static final void setNetType(AppPreferences preferences, NetType value) {
        netType = value;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key makes these checks throw before the switch runs.
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "sharedPreferences");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Each handled key re-reads its value through the matching getter, so the event carries
        // what is now stored. For example, writing 120 under text_size_float dispatches
        // WebFontSizeEvent(120). Keys not listed produce no event.
        switch (key) {
            case PREF_ENABLE_TRACING:
                SettingObservable.INSTANCE.dispatchEvent(new SettingObservable.TraceModeEvent(getEnableTracing()));
                break;
            case PREF_TEXT_SIZE_FLOAT:
                SettingObservable.INSTANCE.dispatchEvent(new SettingObservable.WebFontSizeEvent(getTextSizeFloat()));
                break;
            case PREF_HAS_UNREAD_SETTING:
                SettingObservable.INSTANCE.dispatchEvent(new SettingObservable.SettingIconEvent(getHasUnreadSetting()));
                break;
            case PREF_HAS_UNREAD_DOWNLOAD:
                // Carries no value, so the new flag has to be read through getHasUnreadDownload.
                SettingObservable.INSTANCE.dispatchEvent(new SettingObservable.EmptyEvent());
                break;
            case PREF_AUTO_BOTTOM_BAR_COLLAPSE_TOGGLE:
                SettingObservable.INSTANCE.dispatchEvent(new SettingObservable.AutoCollapseBottomBarEvent(isAutoBottomBarCollapseAllowed()));
                break;
            case PREF_SEARCH_ENGINE_TYPE:
                SettingObservable.INSTANCE.dispatchEvent(new SettingObservable.SearchEngineChangedEvent(getSearchEngineType()));
                break;
            default:
                // Ignore
                break;
        }
    }

    /**
     * Kept in memory only, so it reads false again after the process restarts.
     */
    public static boolean getPendingNetworkPrompt() {
        return pendingNetworkPrompt;
    }

    public static void setPendingNetworkPrompt(boolean boo) {
        pendingNetworkPrompt = boo;
    }

    public static boolean getHasUnreadDownload() {
        return prefs.getBoolean(PREF_HAS_UNREAD_DOWNLOAD, false);
    }

    public static void setHasUnreadDownload(boolean value) {
        // Writing through prefs means a change here reaches onSharedPreferenceChanged, which sends
        // EmptyEvent for this key.
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_HAS_UNREAD_DOWNLOAD, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putBoolean(K…S_UNREAD_DOWNLOAD, value)");

        applyEditor(editor);
    }

    public static boolean getHasUnreadSetting() {
        return prefs.getBoolean(PREF_HAS_UNREAD_SETTING, false);
    }

    public static boolean getRestoreLastUnclosedTab() {
        return prefs.getBoolean(PREF_RESTORE_LAST_UNCLOSED_TAB, true);
    }

    public static void setRestoreLastUnclosedTab(boolean value) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_RESTORE_LAST_UNCLOSED_TAB, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putBoolean(P…LAST_UNCLOSED_TAB, value)");

        applyEditor(editor);
    }

    public static boolean getEnableTracing() {
        return prefs.getBoolean(PREF_ENABLE_TRACING, true);
    }


    public static boolean getSearchHistoryToggle() {
        return prefs.getBoolean(PREF_SEARCH_HISTORY_TOGGLE, true);
    }

    public static void setSearchHistoryToggle(boolean value) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_SEARCH_HISTORY_TOGGLE, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putBoolean(P…CH_HISTORY_TOGGLE, value)");

        applyEditor(editor);
    }

    public static boolean getAutoBottomBarDiscolorFollowWebpage() {
        return prefs.getBoolean(PREF_AUTO_BOTTOM_BAR_DISCOLOR_FOLLOW_WEBPAGE, true);
    }

    public static void setAutoBottomBarDiscolorFollowWebpage(boolean value) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_AUTO_BOTTOM_BAR_DISCOLOR_FOLLOW_WEBPAGE, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putBoolean(P…OR_FOLLOW_WEBPAGE, value)");

        applyEditor(editor);
    }

    /**
     * Returns true without reading pref_auto_bottom_bar_collapse_toggle, so
     * setAutoBottomBarCollapseToggle does not change this result.
     */
    public static boolean isAutoBottomBarCollapseAllowed() {
        return true;
    }

    public static void setAutoBottomBarCollapseToggle(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_AUTO_BOTTOM_BAR_COLLAPSE_TOGGLE, enabled);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putBoolean(P…R_COLLAPSE_TOGGLE, value)");

        applyEditor(editor);
    }

    public static String getDefaultDownloadDir() {
        String appDirectory = StorageUtils.getAppDirectory(BaseApplication.getContext());
        // The app directory from StorageUtils is the fallback when nothing is stored. A null from
        // either source ends as an empty string, so callers never get null.
        String dir = prefs.getString(PREF_DEFAULT_DOWNLOAD_DIR, appDirectory);
        return dir == null ? "" : dir;
    }

    public static void setDefaultDownloadDir(String value) {
        Intrinsics.checkParameterIsNotNull(value, "value");

        SharedPreferences.Editor editor = prefs.edit().putString(PREF_DEFAULT_DOWNLOAD_DIR, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putString(PR…AULT_DOWNLOAD_DIR, value)");

        applyEditor(editor);
    }

    /**
     * Stored as an int under text_size_float; 100 is returned until a size is set.
     */
    public static int getTextSizeFloat() {
        return prefs.getInt(PREF_TEXT_SIZE_FLOAT, 100);
    }

    public static void setTextSizeFloat(int size) {
        SharedPreferences.Editor editor = prefs.edit().putInt(PREF_TEXT_SIZE_FLOAT, size);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putInt(PREF_WEB_TEXT_SIZE_INT, value)");

        applyEditor(editor);
    }

    public static int getTraceClearDefaultItems() {
        return prefs.getInt(PREF_TRACE_CLEAR_DEFAULT_ITEMS, 7);
    }

    public static void setTraceClearDefaultItems(int value) {
        SharedPreferences.Editor editor = prefs.edit().putInt(PREF_TRACE_CLEAR_DEFAULT_ITEMS, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putInt(TRACE…EAR_DEFAULT_ITEMS, value)");

        applyEditor(editor);
    }

    public static SearchEngine getSearchEngineType() {
        // The engine is persisted as its integer id, with DuckDuckGo's id as the default, and
        // getById turns it back into a SearchEngine.
        int type = prefs.getInt(PREF_SEARCH_ENGINE_TYPE, SearchEngine.DuckDuckGo.INSTANCE.getId());
        return SearchEngine.Companion.getById(type);
    }

    public static void setSearchEngineType(SearchEngine value) {
        Intrinsics.checkParameterIsNotNull(value, "value");

        SharedPreferences.Editor editor = prefs.edit().putInt(PREF_SEARCH_ENGINE_TYPE, value.getId());
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putInt(PREF_…CH_ENGINE_TYPE, value.id)");

        applyEditor(editor);

        // Set after the write is queued: true only when value is the Google singleton, false for
        // any other engine. getSearchEngineType does not touch this flag.
        SuggestFetcher.useGoogle = Intrinsics.areEqual(SearchEngine.Google.INSTANCE, value);
    }

    public static boolean getGridSiteDefaultLoaded() {
        // Reads false until setGridSiteDefaultLoaded(true) has been stored.
        return prefs.getBoolean(PREF_GRID_SITE_DEFAULT_LOADED, false);
    }

    public static void setGridSiteDefaultLoaded(boolean value) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_GRID_SITE_DEFAULT_LOADED, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putBoolean(P…TE_DEFAULT_LOADED, value)");

        applyEditor(editor);
    }


    public static boolean isPrivateMode() {
        return prefs.getBoolean(IS_PRIVATE_MODE, false);
    }

    public static void setPrivateMode(boolean value) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean(IS_PRIVATE_MODE, value);
        Intrinsics.checkExpressionValueIsNotNull(editor, "pref.edit().putBoolean(IS_PRIVATE_MODE, value)");

        applyEditor(editor);
    }

    public static NetType getCurrentNetType() {
        // On the first call with no cached value, this queries NetworkUtils and registers the
        // receiver; after that it returns the cached value, which ConnectivityReceiver updates. If
        // setNetType stored a value first, this branch is skipped and no receiver is registered
        // here.
        if (netType == null) {
            netType = NetworkUtils.getNetworkType(AppContextHolder.getAppContext());

            registerConnectivityReceiver();
        }
        // Throws if NetworkUtils returned null, so callers always get a non-null NetType.
        Intrinsics.checkExpressionValueIsNotNull(netType, "NetUtil.getSimpleNetType…yReceiver()\n            }");
        return netType;
    }

    public static boolean getGestureSwipeSwitch() {

        // Defaults to true when nothing has been stored.
        return prefs.getBoolean(PREF_GESTURE_SWIPE_SWITCH, true);
    }

    public static void setGestureSwipeSwitch(boolean on) {

        SharedPreferences.Editor edit = prefs.edit().putBoolean(PREF_GESTURE_SWIPE_SWITCH, on);
        Intrinsics.checkExpressionValueIsNotNull(edit, "pref.edit().putBoolean(GESTURE_SWIPE_SWITCH, on)");
        applyEditor(edit);
    }

    public static boolean getPreUserAdBlock() {
        return prefs.getBoolean(PREF_USER_AD_BLOCK, true);
    }

    public static void setPreUserAdBlock(boolean flag) {
        SharedPreferences.Editor edit = prefs.edit().putBoolean(PREF_USER_AD_BLOCK, flag);
        Intrinsics.checkExpressionValueIsNotNull(edit, "pref.edit().putBoolean(PREF_USER_AD_BLOCK, flag)");
        applyEditor(edit);
    }

    /**
     * An in-memory flag; ConnectivityReceiver resets it to false whenever the new network type is
     * not NoNetwork.
     */
    public static boolean getNetworkPromptShown() {
        return networkPromptShown;
    }

    public static void setNetworkPromptShown(boolean boo) {
        networkPromptShown = boo;
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background. The returned
     * true carries no result, and callers here discard it.
     */
    private static boolean applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
        return true;
    }

    /**
     * For network changes
     */
    private static void registerConnectivityReceiver() {
        // The null check limits registration to one receiver per process; the receiver is
        // registered on the application context and this class never unregisters it.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            // A receiver registered on a context still gets CONNECTIVITY_CHANGE on Android
            // releases that stop sending it to receivers declared in the manifest.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            AppContextHolder.getAppContext().registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Each nested subclass has a private constructor and one INSTANCE, so Intrinsics.areEqual,
     * which uses the default equals, compares them by identity.
     */
    public static abstract class NetType {

        private NetType() {

        }

        /**
         * Subclasses call this with null; the marker is ignored and the call delegates to the
         * private constructor.
         */
        public NetType(DefaultConstructorMarker marker) {
            this();
        }

        public static final class WifiNetwork extends NetType {
            public static final WifiNetwork INSTANCE = new WifiNetwork();

            private WifiNetwork() {
                super(null);
            }
        }


        public static final class MobileNetwork extends NetType {
            public static final MobileNetwork INSTANCE = new MobileNetwork();

            private MobileNetwork() {
                super(null);
            }
        }

        public static final class NoNetwork extends NetType {
            public static final NoNetwork INSTANCE = new NoNetwork();

            private NoNetwork() {
                super(null);
            }
        }
    }
}
