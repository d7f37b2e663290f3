/*
 * Runs an asynchronous Chain load from a source value into a View. Three view tags hold the
 * running ChainData, the source being loaded and a placeholder state. loadInto skips a repeat
 * request for the same source unless the last attempt failed. Otherwise it cancels the earlier
 * run, marks the view as loading, tags the task with the context and view, and runs the chain. Its
 * handlers apply callbacks only while the view still carries the same source tag, so results that
 * arrive late for a view now showing something else are dropped.
 */
package com.sysatro.imageload;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import com.sysatro.bitmap.BaseRequest;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.busy.LazyValue;
import com.sysatro.chain.Chain;
import com.sysatro.chain.ChainData;
import com.sysatro.chain.ChainHandle;

/**
 * 图像加载器
 *
 */
public final class ViewLoader<T, K, V extends View> {

    /**
     * Property metadata passed as the second argument to LazyValue.getValue inside the handlers.
     */
    static final KProperty[] $$delegatedProperties = {Reflection.property0(new PropertyReference0Impl(Reflection.getOrCreateKotlinClass(ViewLoader.class), "weakView", "<v#0>"))};

    private final T source;

    private final Chain<T, K> loader;

    /**
     * Called with the source and view when a load starts, and again when a repeat call finds the
     * same source still loading.
     */
    private Function2<? super T, ? super V, Unit> startCallback;

    private Function2<? super K, ? super V, Unit> resultCallback;

    /**
     * Called with the view when the chain fails and the view still holds this source; null means
     * no call is made.
     */
    private Function1<? super V, Unit> failureCallback;

    /**
     * No code in this class changes it, so loadInto always tags the task with the target view.
     */
    private boolean attachOnLoad = true;


    public ViewLoader(T source, Chain<? super T, K> loader) {
        this.source = source;
        // Unchecked cast, so that the T-typed source can be handed to runWithoutListener.
        this.loader = (Chain<T, K>) loader;
    }

    public final ViewLoader<T, K, V> setStartCallback(Function2<? super T, ? super V, Unit> callback) {
        this.startCallback = callback;
        return this;
    }

    public final ViewLoader<T, K, V> setResultCallback(Function2<? super K, ? super V, Unit> callback) {
        this.resultCallback = callback;
        return this;
    }

    /**
     * 复杂异步获取到结果，为了避免内存泄露一般添加上下文事件绑定
     */
    public final ViewLoader<T, K, V> bindContext(Context context) {
        // Only Activity instances bind; an application context, or a wrapper that is not itself an
        // Activity, leaves the task untagged.
        if (context instanceof Activity) {
            final Chain<T, K> l = this.loader;
            if (l != null) {
                RequestExtensionsKt.configure((BaseRequest) l, new ContextTagSetter(context));
            }
        }
        return this;
    }

    public final int loadInto(V target) {
        // View tags: 2147418113 = running handler, 2147418114 = loading source, 2147418115 = placeholder state
        final Object loadingSource = target.getTag(2147418114);
        final BaseImageRequest.PlaceholderState placeholderState = target.getTag(2147418115) instanceof BaseImageRequest.PlaceholderState
                ? (BaseImageRequest.PlaceholderState) target.getTag(2147418115) : null;
        final T src = this.source;
        // Prevent repeat load
        if (src != null && Intrinsics.areEqual(src, loadingSource)) {
            // If success then just return
            if (placeholderState instanceof BaseImageRequest.PlaceholderState.SuccessState) {
                return 0;
            }
            // If still not return, then maybe this task is still running
            if (placeholderState instanceof BaseImageRequest.PlaceholderState.LoadingState) {
                final Function2<? super T, ? super V, Unit> callback = this.startCallback;
                if (callback != null) {
                    callback.invoke(src, target);
                }
            }
            // Any state other than ErrorState stops here, including no state tag at all, so only a
            // failed load of the same source is retried.
            if (!(placeholderState instanceof BaseImageRequest.PlaceholderState.ErrorState)) {
                return 0;
            }
        }

        // Here target start/restart load a new resource, so we clear previous data
        // Additionally, we mark it as loading state
        final ChainData previous = target.getTag(2147418113) instanceof ChainData
                ? (ChainData) target.getTag(2147418113) : null;
        if (previous != null) {
            // Stops the task stored for an earlier source. The old task's handlers would also
            // ignore its result, because the source tag no longer matches.
            previous.cancel();
        }
        final Function2<? super T, ? super V, Unit> callback = this.startCallback;
        if (callback != null) {
            callback.invoke(this.source, target);
        }
        // Set before the chain runs, so that a repeat call made meanwhile sees the loading state.
        target.setTag(2147418115, BaseImageRequest.PlaceholderState.LoadingState.loading);

        // This target has no loader, it will get null as it's result
        final Chain<T, K> loader = this.loader;
        // Without a loader, both tags are cleared and the state stays LoadingState. With the
        // source tag null, the next call with the same source is not treated as a repeat.
        if (loader == null) {
            target.setTag(2147418114, null);
            target.setTag(2147418113, null);
            return 0;
        }

        // Before real job, we bind current context to this task
        final Context context = target.getContext();
        // The loader is configured again on every loadInto; ContextTagSetter keeps a group that
        // already binds and replaces it otherwise.
        bindContext(context);

        // If this request should be bind to view, we add view tag to current task
        if (attachOnLoad) RequestExtensionsKt.configure((BaseRequest) loader, new TargetTagSetter(target));

        // Update this target state
        target.setTag(2147418114, src);

        // Handle view is alive or not
        final LazyValue weakView = new LazyValue<>(new TargetViewGetter(target));
        // The handlers read the view through this LazyValue and property; a null view makes them
        // return without doing anything.
        final KProperty weakViewProperty = $$delegatedProperties[0];
        // Set by whichever handler runs. If one has already run before runWithoutListener returns,
        // the finished task is not stored as the running one.
        final Ref.BooleanRef finished = new Ref.BooleanRef();
        finished.element = false;

        final class FailureHandler extends Lambda implements Function2 {
            final LazyValue weakView;
            final KProperty weakViewProperty;
            final Ref.BooleanRef finished;

            FailureHandler(LazyValue weakView, KProperty weakViewProperty, Ref.BooleanRef finished) {
                super(2);
                this.weakView = weakView;
                this.weakViewProperty = weakViewProperty;
                this.finished = finished;
            }

            @Override
            public Object invoke(Object chainHandle, Object throwable) {
                onError((ChainHandle<K>) chainHandle, (Throwable) throwable);
                return kotlin.Unit.INSTANCE;
            }

            public final void onError(ChainHandle<K> chainHandle, Throwable throwable) {
                final View view = (View) weakView.getValue(null, weakViewProperty);
                if (view == null) return;
                finished.element = true;
                // Compares this loader's source with the view's current source tag; if the view
                // has moved on, the error is ignored and its state is left alone.
                if (!Intrinsics.areEqual(sourceOf(ViewLoader.this), view.getTag(2147418114))) return;
                view.setTag(2147418113, null);
                final Function1 callback = failureCallbackOf(ViewLoader.this);
                if (callback != null) {
                    callback.invoke(view);
                }
                // ErrorState is what lets the next loadInto with this source retry instead of
                // returning early.
                view.setTag(2147418115, BaseImageRequest.PlaceholderState.ErrorState.error);
            }
        }

        final class ResultHandler extends Lambda implements Function1 {
            final LazyValue weakView;
            final KProperty weakViewProperty;
            final Ref.BooleanRef finished;

            ResultHandler(LazyValue weakView, KProperty weakViewProperty, Ref.BooleanRef finished) {
                super(1);
                this.weakView = weakView;
                this.weakViewProperty = weakViewProperty;
                this.finished = finished;
            }

            @Override
            public Object invoke(Object result) {
                return onResult((K) result);
            }

            /**
             * Returns Unit whenever the view is present, whether or not the source still matches,
             * and null when it is gone.
             */
            public final Unit onResult(K result) {
                Unit unit = null;
                final View view = (View) weakView.getValue(null, weakViewProperty);
                if (view != null) {
                    finished.element = true;
                    if (Intrinsics.areEqual(sourceOf(ViewLoader.this), view.getTag(2147418114))) {
                        view.setTag(2147418113, null);
                        final Function2 callback = resultCallbackOf(ViewLoader.this);
                        if (callback != null) {
                            callback.invoke(result, view);
                        }
                        // SuccessState makes a later loadInto with the same source return at once.
                        view.setTag(2147418115, BaseImageRequest.PlaceholderState.SuccessState.success);
                    }
                    unit = kotlin.Unit.INSTANCE;
                }
                return unit;
            }
        }

        // The failure handler goes in through catchException and the result handler through map,
        // with onWorker before each stage; runWithoutListener then starts the chain with the
        // source.
        final ChainData onFinish = loader.catchException(new FailureHandler(weakView, weakViewProperty, finished))
                .onWorker().map(new ResultHandler(weakView, weakViewProperty, finished))
                .onWorker().runWithoutListener(this.source);
        // Only a run that has not finished yet is stored, so a later loadInto can cancel it.
        if (!finished.element) {
            target.setTag(2147418113, onFinish);
        }
        // Every path returns 0.
        return 0;
    }

    /**
     * Static accessors that the local handler classes use to read this loader's fields.
     */
    public static final Function1 failureCallbackOf(ViewLoader thi$) {
        return thi$.failureCallback;
    }

    public static final Function2 resultCallbackOf(ViewLoader thi$) {
        return thi$.resultCallback;
    }

    public static final Object sourceOf(ViewLoader thi$) {
        return thi$.source;
    }

}
