/*
 * Robolectric tests for the BusyManager singleton: which thread each task type runs on,
 * one-at-a-time groups, delayed and cancelled tasks, tasks tied to an activity, and cancelling a
 * running AsyncJob. Tasks are built with ScheduledTask.Builder and enqueued, and the returned int
 * ids are used to cancel them. Worker results are awaited with latches on real time, while
 * main-thread and delayed work runs only when the test idles or advances the main looper. The
 * singleton is shared by every test in the process.
 */
package com.sysatro.busy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BusyManagerTest {

    private static int post(ScheduledTask.ThreadType type, Runnable r) {
        // Returns enqueue's id, though the thread-type test does not use it.
        return BusyManager.INSTANCE.enqueue(new ScheduledTask.Builder().setRunnable(r).setTaskType(type).build());
    }

    @Test
    public void threadTypesRunOnTheirThreads() throws Exception {
        List<String> names = new CopyOnWriteArrayList<>();
        // Counts down once per worker task (LIGHT, HEAVY and LOGIC), so the wait below covers all
        // three.
        CountDownLatch workers = new CountDownLatch(3);
        for (ScheduledTask.ThreadType type : new ScheduledTask.ThreadType[]{
                ScheduledTask.ThreadType.LIGHT, ScheduledTask.ThreadType.HEAVY, ScheduledTask.ThreadType.LOGIC}) {
            post(type, () -> { names.add(Thread.currentThread().getName()); workers.countDown(); });
        }
        assertTrue(workers.await(5, TimeUnit.SECONDS));
        // LOGIC tasks run on the thread named Busy-Logic; the other two types must run on Busy-
        // threads other than that one.
        assertTrue(names.contains("Busy-Logic"));
        assertEquals(2, names.stream().filter(n -> n.startsWith("Busy-") && !n.equals("Busy-Logic")).count());

        AtomicBoolean onMain = new AtomicBoolean();
        // MAIN tasks are posted to the main looper, which runs them only when the test idles it.
        post(ScheduledTask.ThreadType.MAIN, () -> onMain.set(Looper.myLooper() == Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onMain.get());
    }

    @Test
    public void groupRunsOneAtATime() throws Exception {
        AtomicInteger running = new AtomicInteger();
        List<Integer> seen = Collections.synchronizedList(new java.util.ArrayList<>());
        CountDownLatch done = new CountDownLatch(4);
        // The four tasks share message code 77 and a limit of one at a time. Each records how many
        // are running just after it starts, and the 30 ms sleep widens the window in which an
        // overlap would be seen.
        for (int i = 0; i < 4; i++) {
            BusyManager.INSTANCE.enqueue(new ScheduledTask.Builder().setRunnable(() -> {
                seen.add(running.incrementAndGet());
                try { Thread.sleep(30); } catch (InterruptedException ignored) { }
                running.decrementAndGet();
                done.countDown();
            }).setMsgCode(77).setMaxConcurrency(1).setTaskType(ScheduledTask.ThreadType.MEDIUM).build());
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Any overlap would have recorded a 2, so the list must be exactly [1, 1, 1, 1].
        assertEquals(Collections.nCopies(4, 1), seen);
    }

    @Test
    public void delayedTaskWaitsAndCancelledTaskNeverRuns() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        AtomicBoolean cancelledRan = new AtomicBoolean();
        BusyManager.INSTANCE.postDelayed(ran::countDown, 1000);
        // Both tasks wait 1000 ms; the second is cancelled by its id before that time is up.
        int cancelled = BusyManager.INSTANCE.postDelayed(() -> cancelledRan.set(true), 1000);
        BusyManager.INSTANCE.cancel(cancelled);

        // A 200 ms real-time wait shows the task does not run early.
        assertFalse(ran.await(200, TimeUnit.MILLISECONDS));
        // Moving the main looper's clock 1100 ms, past the 1000 ms delay, is what lets the delayed
        // task run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Gives the cancelled task time to run if cancelling had not dropped it.
        Thread.sleep(100);
        assertFalse(cancelledRan.get());
    }

    @Test
    public void taskBoundToAnActivityIsDroppedWhenItIsDestroyed() throws Exception {
        // The tracker registers with the first Application only (one per process in the app);
        // Robolectric makes one per test, so an earlier test's start must not hold it.
        java.lang.reflect.Field registered = com.sysatro.lifecycle.LifecycleTracker.class.getDeclaredField("initialized");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        // Init with this test's application, after the reset, so the tracker follows the
        // activities built next.
        BusyManager.INSTANCE.init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> live = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> closed = Robolectric.buildActivity(Activity.class).setup();
        CountDownLatch liveRan = new CountDownLatch(1);
        AtomicBoolean closedRan = new AtomicBoolean();
        // Both tasks wait 500 ms and are each bound to an activity; the lambda returns Unit to
        // satisfy the Kotlin function type.
        BusyManager.INSTANCE.submitRunnable(500, live.get(), () -> { liveRan.countDown(); return Unit.INSTANCE; });
        BusyManager.INSTANCE.submitRunnable(500, closed.get(), () -> { closedRan.set(true); return Unit.INSTANCE; });

        // The second activity is destroyed before its 500 ms are up, so its task must be dropped.
        closed.pause().stop().destroy();
        // 600 ms takes the clock past both delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(liveRan.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        assertFalse(closedRan.get());
    }
    @Test
    public void cancellingARunningJobCallsOnCancelled() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean cancelled = new AtomicBoolean();
        AsyncJob<Object, Object, Object> job = new AsyncJob<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                started.countDown();
                try {
                    // The latch is never counted down, so the job blocks until it is interrupted,
                    // and the interrupt turns into an IllegalStateException.
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                cancelled.set(true);
            }
        };
        int id = BusyManager.INSTANCE.submitTaskNow(job);
        // The test waits until the job is running, so the cancel hits a job in the middle of its
        // work, not one still queued.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        BusyManager.INSTANCE.cancel(id);

        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper until onCancelled has set the flag or five seconds pass.
        while (!cancelled.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cancelled.get());
    }
}
