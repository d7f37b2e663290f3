/*
 * End-to-end tests that open the browser settings screen from MainActivity's menu and check that
 * each choice reaches the code that uses it. The font size changes the open tab's text zoom, and
 * the ad filter toggle changes what the tab's web client answers for a blocked request. The chosen
 * search engine shapes the next search URL, and a folder made in the path picker becomes the
 * default download directory. setUp starts a stub backend, waits for LoadingActivity to write the
 * rules file, then starts MainActivity from the intent LoadingActivity fired. The open helper
 * keeps each started intent in opened so a result can later be delivered back to settings.
 */
package com.syrenor.spn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calmeto.main.myfile.MountedStorageApp;
import com.download.turbo.start.LoadingActivity;
import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.adblock.AdblockPaths;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.filebrowser.ResourceTypeFilter;
import com.syrenor.spn.home.HomePageJobsTest;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabJobTest;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** A choice made on a browser settings screen, opened from the menu, reaches the part of the app that uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApp.class)
public class BrowserSettingsJobTest {
    /**
     * Gives the picker test a throwaway folder tree to use as the download location.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private ActivityController<MainActivity> main;
    private SpnSettingActivity settings;
    /**
     * Holds the intent of the screen most recently started through open, which receiveResult on
     * settings needs later.
     */
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // The stub server's base URL is stored under this preference key before any activity
        // starts.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        TabJobTest.trackThisApplication();
        // from the launcher: LoadingActivity fetches the ad-block rules that MainActivity loads
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // MainActivity must not start until the rules file exists in the ad-block folder, so setUp
        // waits for it.
        ClearBrowsingDataJobTest.waitUntil(new File(AdblockPaths.adblockDir, "safe_mobile_rule.dat")::exists);
        // 1600 ms of looper time lets LoadingActivity reach the point where it has started its
        // next activity, which is then read from its shadow.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(loading.get()).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        settings = HomePageJobsTest.openFromMenu(main.get(), R.id.ll_setting, SpnSettingActivity.class).get();
    }

    @After
    public void tearDown() {
        // main is null if setUp failed before MainActivity was built, so this guard keeps teardown
        // from adding a second error.
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    /** Taps a row of the settings screen and starts the screen it opens, as the system would. */
    private <T extends Activity> ActivityController<T> open(int row, Class<T> screen) {
        // The class name check fails at once if the row leads to a different screen than expected.
        settings.findViewById(row).performClick();
        opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontSizeSetOnItsScreenZoomsTheOpenPage() throws Exception {
        LoadingActivityStartTest.screenshot(settings.getWindow().getDecorView(), "browser_settings");
        TextView label = settings.findViewById(R.id.setting_font_view).findViewById(R.id.common_forward_laber_tv);
        assertEquals(settings.getString(R.string.webtab_font_size), label.getText().toString());
        // A page is loaded first so that a current tab with a web view exists for the zoom check.
        TabController.INSTANCE.loadUrlInTab("https://font.example/", false, false, null);
        SeekBar bar = open(R.id.setting_font_view, SpnFontSizeActivity.class).get()
                .findViewById(R.id.font_adjust_seekbar);
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand; step 3 is
        // expected to give a text zoom of 120.
        bar.setProgress(3);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        assertEquals(120, TabController.INSTANCE.getCurrentTab().getWebView().getSettings().getTextZoom());
    }

    /** What the page's engine gets when it asks the tab's client about a request of the page. */
    private static WebResourceResponse request(String url) {
        // Builds a minimal sub-resource GET with no headers and asks the tab's client directly, as
        // the engine would before fetching.
        android.webkit.WebView page = TabController.INSTANCE.getCurrentTab().getWebView().getSystemWebView();
        return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void adFilterOnAnswersARuleBlockedRequestEmptyAndOffLetsItBeFetched() throws Exception {
        TabController.INSTANCE.loadUrlInTab("https://news.example/", false, false, null);
        ShadowLooper.idleMainLooper();
        String ad = server.baseUrl() + "banner/ad_top.js";
        WebResourceResponse blocked = request(ad);
        // A blocked request gets a response with an empty body, so the first read returns -1.
        assertEquals(-1, blocked.getData().read());
        // A null answer means the engine fetches the URL itself; the rules file's own URL is not
        // blocked.
        assertNull(request(server.baseUrl() + "files/safe_mobile_rule.txt"));

        // One click on the ad filter row turns the filter off, after which the same ad URL gets
        // null.
        settings.findViewById(R.id.setting_ad_filter_view).performClick();
        assertNull("the engine fetches it itself", request(ad));
    }

    @Test
    public void chosenSearchEngineRunsTheNextSearch() {
        SpnSearchEngineActivity engines = open(R.id.setting_search_engine_view, SpnSearchEngineActivity.class).get();
        // The engine picked here must be the one used by the very next searchOrOpen call.
        engines.findViewById(R.id.search_engine_bing_view).performClick();
        TabController.INSTANCE.searchOrOpen("cute cats", "input", "");
        ShadowLooper.idleMainLooper();
        String loaded = shadowOf(TabController.INSTANCE.getCurrentTab().getWebView().getSystemWebView()).getLastLoadedUrl();
        // The last loaded URL must start with that engine's search address and the first query
        // word.
        assertTrue(loaded, loaded.startsWith("https://cn.bing.com/search?q=cute"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderMadeInThePickerBecomesTheDownloadFolder() throws Exception {
        // External storage is reported as mounted before the picker lists folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = tmp.newFolder("downloads", "Movies");
        // The default directory is set to the parent of Movies, so the picker opens with Movies as
        // its only folder.
        AppPreferences.setDefaultDownloadDir(movies.getParent());
        ActivityController<SpnPathSelectActivity> picker = open(R.id.setting_download_view, SpnPathSelectActivity.class);
        ListView list = picker.get().findViewById(R.id.download_list);
        // Row 0 is the "new folder" header; row 1 is the only folder inside.
        list.performItemClick(list, 1, 1);

        // "New folder" asks for a name on the edit screen and makes the folder inside Movies.
        picker.get().findViewById(R.id.header_item_view).performClick();
        // The new-folder header must start the edit screen to ask for a name.
        Intent ask = shadowOf(picker.get()).getNextStartedActivity();
        assertEquals(SpnEditActivity.class.getName(), ask.getComponent().getClassName());
        SpnEditActivity edit = Robolectric.buildActivity(SpnEditActivity.class, ask).setup().get();
        ((EditText) edit.findViewById(R.id.edit_input_et)).setText("Clips");
        LoadingActivityStartTest.screenshot(edit.getWindow().getDecorView(), "new_folder_name");
        edit.findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        // Robolectric does not carry results between activities built by hand, so the edit
        // screen's result is handed to the picker explicitly.
        shadowOf(picker.get()).receiveResult(ask, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        File clips = new File(movies, "Clips");
        // The folder exists on disk once the picker has handled the result.
        assertTrue(clips.isDirectory());
        ShadowLooper.idleMainLooper();
        LoadingActivityStartTest.screenshot(picker.get().getWindow().getDecorView(), "new_folder_picker");

        // Confirming in the picker finishes it and stores the new folder as the default download
        // directory.
        picker.get().findViewById(R.id.title_layout_confirm_icon_bg).performClick();
        assertTrue(picker.get().isFinishing());
        assertEquals(clips.getPath(), AppPreferences.getDefaultDownloadDir());

        // The picker's result goes back to settings under the intent that open saved, so the
        // settings screen can refresh its label.
        shadowOf(settings).receiveResult(opened, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        String shown = ((TextView) settings.findViewById(R.id.setting_download_tips_tv)).getText().toString();
        // Only the end of the label is checked, because the temporary root path differs from run
        // to run.
        assertTrue(shown, shown.endsWith("Movies/Clips"));
    }

    @Test
    public void fileBrowserTellsMediaAndTextFilesApart() {
        ResourceTypeFilter filter = ResourceTypeFilter.getInstance();
        // Video and audio paths count as media while an HTML page does not; a text file counts as
        // text while a PNG does not.
        assertTrue(filter.isMediaFile("/sdcard/Movies/clip.mp4") && filter.isMediaFile("/sdcard/Music/song.mp3"));
        assertFalse(filter.isMediaFile("/sdcard/page.html"));
        assertTrue(filter.isTextFile("/sdcard/notes.txt"));
        assertFalse(filter.isTextFile("/sdcard/photo.png"));
    }
}
