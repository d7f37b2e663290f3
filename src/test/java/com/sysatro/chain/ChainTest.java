/*
 * Robolectric tests for Chain: linked steps pass each output on as the next step's input, each on
 * the thread its wrapper picks, and a throwing step sends the chain to its catch handler. runToEnd
 * starts a chain and adds a cancel listener. It treats that listener's call as the end of the
 * chain and keeps idling the main looper until then, so steps on the main thread get to run.
 */
package com.sysatro.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sysatro.bitmap.RequestExtensionsKt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChainTest {

    private static ChainData runToEnd(Chain<Integer, ?> chain, int input) throws InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        ChainData data = chain.run(input, d -> {
            // The listener fires when the chain ends, after success as well as after a failure, so
            // it serves as the end signal.
            d.setCancelListener(cancelled -> { ended.countDown(); return Unit.INSTANCE; });
            return Unit.INSTANCE;
        });
        // At most 500 rounds of a 10 ms wait plus a main-looper idle, about five seconds.
        for (int i = 0; i < 500 && !ended.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the chain never reached its end.
        assertEquals(0, ended.getCount());
        return data;
    }

    @Test
    public void stepsRunInOrderOnTheirThreads() throws Exception {
        List<String> threads = new CopyOnWriteArrayList<>();
        // asLight runs this step on a Busy- worker thread.
        Chain<Integer, Integer> worker = RequestExtensionsKt.asLight(new Chain<Integer, Integer>((h, v) -> {
            threads.add(Thread.currentThread().getName());
            return v + 1;
        }));
        Chain<Integer, Integer> main = RequestExtensionsKt.asMain(new Chain<Integer, Integer>((h, v) -> {
            threads.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
            return v * 10;
        }));

        // Input 1 becomes 2 in the worker step and 20 in the main step.
        ChainData data = runToEnd(worker.link(main), 1);

        assertEquals(20, data.getValue());
        assertEquals(2, threads.size());
        assertTrue(threads.get(0), threads.get(0).startsWith("Busy-"));
        assertEquals("main", threads.get(1));
    }

    @Test
    public void failingStepGoesToCatchAndStops() throws Exception {
        List<Object> seen = new CopyOnWriteArrayList<>();
        Chain<Integer, Integer> failing = new Chain<>((h, v) -> { throw new IllegalStateException("bad " + v); });
        Chain<Integer, Integer> after = new Chain<>((h, v) -> { seen.add("after"); return v; });

        // The throw with input 3 goes to the catch handler with message "bad 3", so the "after"
        // step never runs.
        ChainData data = runToEnd(failing.link(after).catchException((h, e) -> {
            seen.add(e.getMessage());
            return Unit.INSTANCE;
        }), 3);

        assertEquals(1, seen.size());
        assertEquals("bad 3", seen.get(0));
        // After a failure the chain ends as cancelled.
        assertTrue(data.isCanceled());
    }
}
