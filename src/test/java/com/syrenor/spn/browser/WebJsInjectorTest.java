/*
 * Serves one sniffer script from BackendServer and checks that it lands on disk under the right
 * name. The test copies the server's default data and adds a dl_sniffer_js list with one entry
 * keyed Twitter, whose js_url points at a file the same data serves. It starts the backend on that
 * copy, stores its URL in Prefs and asks WebJsInjector for the scripts of all sites. It then polls
 * the web_js directory for Twitter.js and compares that file's content with the script.
 */
package com.syrenor.spn.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calmeto.main.home.AppDirectories;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** The sniffer scripts of the backend's dl_sniffer_js list are fetched into the web_js folder at start. */
@RunWith(RobolectricTestRunner.class)
public class WebJsInjectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theScriptOfEachSiteIsKeptUnderItsKey() throws Exception {
        String script = "window.sniff = function () { return document.querySelectorAll('video'); };";
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(BackendServer.DEFAULT_DATA.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The entry's key, Twitter, is the name the saved file must carry, with .js added.
        data.getAsJsonObject("keys").add("dl_sniffer_js", JsonParser.parseString(
                "{\"list\":[{\"key\":\"Twitter\",\"js_url\":\"${base}files/twitter.js\",\"is_show\":\"1\"}]}"));
        data.getAsJsonObject("files").addProperty("twitter.js", script);
        File dataFile = tmp.newFile("backend.json");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        backend = BackendServer.start(dataFile);
        Prefs.putString("v2mate_debug_server_key", backend.baseUrl());

        WebJsInjector.getInstance().requestWebJsAllSites();

        File kept = new File(AppDirectories.webJsDir, "Twitter.js");
        // Waits until the file is at least as long as the script. The script is plain ASCII, so
        // its character count equals its byte count, and a file still being written is shorter.
        // The loop gives up after 30 s and leaves the verdict to the assert.
        for (long end = System.currentTimeMillis() + 30000; kept.length() < script.length() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(script, new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }
}
