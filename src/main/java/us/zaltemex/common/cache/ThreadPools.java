/*
 * Provides a shared bounded thread pool and a serial executor built on top of it. execute hands
 * work straight to the pool. executeSerial goes through mDefaultExecutor, which is
 * SERIAL_EXECUTOR, so its tasks run one after another in submission order, each on whichever pool
 * thread picks it up.
 */
package us.zaltemex.common.cache;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamped to the range 2 to 4 around CPU_COUNT - 1: 8 CPUs give min(7, 4) = 4, and 2 CPUs give
     * max(2, 1) = 2. The maximum for 8 CPUs is 17.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "turbo #" + mCount.getAndIncrement());
        }
    };

    /**
     * ThreadPoolExecutor adds threads beyond the core size only once these 128 slots are full.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<>(128);

    /**
     * When every thread is busy and the queue is full, drops the oldest queued task and retries
     * the new one.
     */
    private static final RejectedExecutionHandler REJECTION_HANDLER = new ThreadPoolExecutor.DiscardOldestPolicy() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            super.rejectedExecution(r, e);
        }
    };

    public static final Executor THREAD_POOL_EXECUTOR;
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();


    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS,
                POOL_WORK_QUEUE, THREAD_FACTORY, REJECTION_HANDLER);
        // Lets even core threads exit after 30 idle seconds, so an idle pool shrinks to no
        // threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }

    private static volatile Executor mDefaultExecutor = SERIAL_EXECUTOR;

    private static class SerialExecutor implements Executor {

        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        Runnable mActive;

        @Override
        public synchronized void execute(final Runnable command) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after every task, even one that throws, so the queue keeps moving.
                        scheduleNext();
                    }
                }
            });
            // mActive is null only when no serial task is running. In that case this call starts
            // the chain; otherwise the new task waits for scheduleNext.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }

    public static void executeSerial(Runnable runnable) {
        mDefaultExecutor.execute(runnable);
    }

    public static void execute(Runnable runnable) {
        THREAD_POOL_EXECUTOR.execute(runnable);
    }

}
