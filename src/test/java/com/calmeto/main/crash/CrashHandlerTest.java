/*
 * Tests a crash handler that installs itself as the process's default uncaught exception handler.
 * When given a next handler, a crash is written to log files and then passed to it; when given
 * null, the crash reaches whatever handler was the default before install. The previous default is
 * captured as each test instance is made and restored after the test, since install replaces a
 * process-wide setting.
 */
package com.calmeto.main.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {
    /**
     * Captured at construction, before any test calls install, so restore puts back the handler
     * that was in place before the test.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLogsThenHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        CrashHandler.install(app, (t, e) -> handedOn.set(e));

        IllegalStateException crash = new IllegalStateException("boom in test");
        // Calling the installed handler directly simulates a crash without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(crash, handedOn.get());
        File logDir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/cache/crash");
        String deepLog = read(new File(logDir, "deep_log.txt"));
        assertTrue(deepLog.contains("IllegalStateException: boom in test"));
        assertTrue(deepLog.contains("PHONE MODEL:"));
        // Where java_exception.txt lands depends on whether external storage is mounted, so the
        // expected path follows the same check.
        File crashFile = CrashHandler.isExternalStorageMounted()
                ? new File(logDir, "java_exception.txt")
                : new File(app.getCacheDir(), "java_exception.txt");
        assertTrue(read(crashFile).contains("boom in test"));
    }

    @Test
    public void uncaughtExceptionReachesThePlatformHandlerThatEndsTheProcess() {
        AtomicReference<Throwable> platform = new AtomicReference<>();
        // Set before install, so it is the default install finds and, with null as the next
        // handler, the one the crash must reach.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.set(e));
        CrashHandler.install(RuntimeEnvironment.getApplication(), null);

        IllegalStateException crash = new IllegalStateException("boom in test");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(crash, platform.get());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
