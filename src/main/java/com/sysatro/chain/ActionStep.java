/*
 * A chain step that doubles as a hook: processing builds a flow from the run's data and proceeds
 * with it, while attaching passes another chain a builder derived from this step's scheduled task
 * plus its paused flag.
 */
package com.sysatro.chain;

import com.sysatro.busy.ScheduledTask;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ActionStep<T,R> extends Chain<T,R> implements ChainHook {
    public ActionStep() {
        super((Function2) new Function2<ChainHandle,Object,Void>() {
            @Override
            public final Void invoke(ChainHandle t, Object r) {
                Intrinsics.checkParameterIsNotNull(t, "<anonymous parameter 0>");
                Intrinsics.throwNpe();
                return null;
            }
        });
    }

    @Override
    protected Chain<?,?> process(ChainData data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        return proceed(createFlow(data));
    }

    /**
     * The target gets a builder rebuilt from the built task, not this step's builder object; with
     * no builder, or a null build result, the target's builder is set to null.
     */
    @Override
    public void attachTo(Chain<?,?> c) {
        Intrinsics.checkParameterIsNotNull(c, "c");
        ScheduledTask.Builder builder = getBuilder();
        ScheduledTask task;
        ScheduledTask.Builder copy;
        if(builder != null && (task = builder.build()) != null) {
            copy = task.toBuilder();
        } else {
            copy = null;
        }
        c.setBuilder(copy);
        c.setPaused(isPaused());
    }
}
