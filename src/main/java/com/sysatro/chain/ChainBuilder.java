/*
 * Assembles a linear chain fluently. Each then links a new step onto the root and returns a fresh
 * builder that carries the skips collected so far. finish links the last step and points every
 * collected skip's fallback at it, so skips must be added before finish is called.
 */
package com.sysatro.chain;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ChainBuilder<T,R,S> {
    private final ArrayList<SkipChain<?,S>> skips;
    private final Chain<T,R> root;

    public ChainBuilder(Chain<? super T,R> root) {
        Intrinsics.checkParameterIsNotNull(root, "root");
        this.root = (Chain<T, R>)root;
        this.skips = new ArrayList<SkipChain<?,S>>();
    }

    public final void addSkip(SkipChain<?,S> skip) {
        Intrinsics.checkParameterIsNotNull(skip, "skip");
        skips.add(skip);
    }

    public final Chain<T,S> finish(Chain<? super R, S> c) {
        Intrinsics.checkParameterIsNotNull(c, "c");
        for(SkipChain<?,S> skip : skips) {
            skip.setFallback(c);
        }
        return root.link(c);
    }

    /**
     * The wrapping chain ignores its handle and passes only the incoming value to the block.
     */
    public final Chain<T,S> finishWith(Function1<? super R, ? extends S> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        return finish(new Chain<R,S>(new Function2<ChainHandle<S>,R,S>() {
            @Override
            public final S invoke(ChainHandle<S> t, R r) {
                Intrinsics.checkParameterIsNotNull(t, "<anonymous parameter 0>");
                return block.invoke(r);
            }
        }));
    }

    /**
     * Skips are copied at this point, so skips added to the returned builder later are not seen by
     * this one.
     */
    public final <N> ChainBuilder<T,N,S> then(Chain<? super R, N> c) {
        Intrinsics.checkParameterIsNotNull(c, "c");
        ChainBuilder<T, N, S> builder = new ChainBuilder<T ,N, S>(root.link(c));
        builder.skips.addAll(skips);
        return builder;
    }

    public final <N> ChainBuilder<T,N,S> thenWith(Function2<? super ChainHandle<N>,? super R,? extends N> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        return then(new Chain<>(block));
    }
}
