/*
 * Checks file logging end to end. With file output on and a LogWriter given a seven-day window, a
 * warning must be appended as one formatted line to today's file. A file last modified ten days
 * ago must be deleted, and a fresh file must be kept. The test polls for the line because it may
 * appear only after warn returns. tearDown resets the static switch and writer so that later tests
 * start with file output off.
 */
package us.zaltemex.common.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoggerFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Logger.writeToFile = false;
        Logger.setWriter(null);
    }

    @Test
    public void warnLineIsAppendedToTodaysFileAndExpiredFilesAreRemoved() throws Exception {
        File dir = tmp.newFolder("logs");
        File old = new File(dir, "2000-01-01.txt");
        assertTrue(old.createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L));
        File recent = new File(dir, "recent.txt");
        assertTrue(recent.createNewFile());

        Logger.writeToFile = true;
        Logger.setWriter(new LogWriter(dir.getAbsolutePath(), 7L * 24 * 3600 * 1000));
        Logger.warn("ad_admob", "load %s ad, id %s", "native", "42");

        File today = new File(dir, new FileNameFormatter().createFileName(0, System.currentTimeMillis()));
        String text = "";
        // Up to 100 tries, 20 ms apart, which is about two seconds; a missing file reads as empty
        // text.
        for (int i = 0; i < 100 && !text.contains("\n"); i++) {
            Thread.sleep(20);
            text = today.exists() ? new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.matches("\\d\\d-\\d\\d:\\d\\d:\\d\\d\\[W\\]   ad_admob {12}:load native ad, id 42\\n"));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
