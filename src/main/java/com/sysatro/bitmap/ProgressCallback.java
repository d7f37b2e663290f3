/*
 * Carries progress updates from a producer to a lambda. reportProgress wraps a percentage and a
 * byte count in a ProgressResult, and deliver passes it to the inherited run method. dispatch is
 * the receiving hook that forwards a lone ProgressResult to the stored callback. ProgressResult is
 * a small immutable value with equality and hashing over both fields.
 */
package com.sysatro.bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressCallback extends BaseRequest {
    private Function1<ProgressCallback.ProgressResult, Unit> callback;

    /**
     * Values are stored as given; nothing here keeps percent within 0 to 100 or bytesRead
     * non-negative.
     */
    public final void reportProgress(int percent, long bytesRead) {
        ProgressCallback.ProgressResult result = new ProgressCallback.ProgressResult(percent, bytesRead);
        this.deliver(result);
    }

    public final void deliver(@NotNull ProgressCallback.ProgressResult result) {
        super.run(result);
    }

    @Override
    public void dispatch(@NotNull Object... obj) {
        // Calls with zero or several arguments, or with a non-ProgressResult one, are ignored.
        ProgressCallback.ProgressResult result = (obj.length == 1 ? obj[0] : null) instanceof ProgressCallback.ProgressResult ? (ProgressCallback.ProgressResult)obj[0] : null;
        if (result != null) {
            this.callback.invoke(result);
        }

    }

    public ProgressCallback(@NotNull Function1<? super ProgressCallback.ProgressResult, Unit> block) {
        // The wildcard is narrowed so invoke takes a ProgressResult; the callback only consumes it.
        this.callback = (Function1<ProgressCallback.ProgressResult, Unit>) block;
    }

    public static final class ProgressResult {
        private final int percent;
        private final long bytesRead;

        public ProgressResult(int percent, long bytesRead) {
            this.percent = percent;
            this.bytesRead = bytesRead;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other instanceof ProgressCallback.ProgressResult) {
                ProgressCallback.ProgressResult that = (ProgressCallback.ProgressResult) other;
                if (this.percent == that.percent && this.bytesRead == that.bytesRead) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        /**
         * Equals percent * 31 plus Long.hashCode(bytesRead), which folds the high and low 32 bits
         * together; e.g. percent 50 and bytesRead 1024 give 1550 + 1024 = 2574.
         */
        @Override
        public int hashCode() {
            int percent = this.percent;
            long bytesRead = this.bytesRead;
            return percent * 31 + (int)(bytesRead ^ bytesRead >>> 32);
        }

        @Override
        @NotNull
        public String toString() {
            return "Result(percent=" + this.percent + ", bytesRead=" + this.bytesRead + ")";
        }
    }
}
