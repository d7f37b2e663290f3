package com.sysatro.imageload;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import b.f.a.m;
import kotlin.jvm.internal.Intrinsics;
import b.f.b.l;
import b.f.b.s;
import b.f.b.v;
import b.f.b.w;
import b.j.g;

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

    static final g[] $$delegatedProperties = {(g) w.a(new s(w.aV(ViewLoader.class), "weakView", "<v#0>"))};

    private final T source;

    private final Chain<T, K> loader;

    private m<? super T, ? super V, b.s> startCallback;

    private m<? super K, ? super V, b.s> resultCallback;

    private b.f.a.b_2<? super V, b.s> failureCallback;

    private boolean attachOnLoad = true;


    public ViewLoader(T source, Chain<? super T, K> loader) {
        this.source = source;
        this.loader = (Chain<T, K>) loader;
    }

    public final ViewLoader<T, K, V> setStartCallback(m<? super T, ? super V, b.s> callback) {
        this.startCallback = callback;
        return this;
    }

    public final ViewLoader<T, K, V> setResultCallback(m<? super K, ? super V, b.s> callback) {
        this.resultCallback = callback;
        return this;
    }

    /**
     * 复杂异步获取到结果，为了避免内存泄露一般添加上下文事件绑定
     */
    public final ViewLoader<T, K, V> bindContext(Context context) {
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
                final m<? super T, ? super V, b.s> callback = this.startCallback;
                if (callback != null) {
                    callback.p(src, target);
                }
            }
            return 0;
        }

        // Here target start/restart load a new resource, so we clear previous data
        // Additionally, we mark it as loading state
        final ChainData previous = target.getTag(2147418113) instanceof ChainData
                ? (ChainData) target.getTag(2147418113) : null;
        if (previous != null) {
            previous.cancel();
        }
        final m<? super T, ? super V, b.s> callback = this.startCallback;
        if (callback != null) {
            callback.p(this.source, target);
        }
        target.setTag(2147418115, BaseImageRequest.PlaceholderState.LoadingState.loading);

        // This target has no loader, it will get null as it's result
        final Chain<T, K> loader = this.loader;
        if (loader == null) {
            target.setTag(2147418114, null);
            target.setTag(2147418113, null);
            return 0;
        }

        // Before real job, we bind current context to this task
        final Context context = target.getContext();
        bindContext(context);

        // If this request should be bind to view, we add view tag to current task
        if (attachOnLoad) RequestExtensionsKt.configure((BaseRequest) loader, new TargetTagSetter(target));

        // Update this target state
        target.setTag(2147418114, src);

        // Handle view is alive or not
        final LazyValue weakView = new LazyValue<>(new TargetViewGetter(target));
        final g weakViewProperty = $$delegatedProperties[0];
        final v.a_2 finished = new v.a_2();
        finished.element = false;

        final class FailureHandler extends l implements m {
            final LazyValue weakView;
            final g weakViewProperty;
            final v.a_2 finished;

            FailureHandler(LazyValue weakView, g weakViewProperty, v.a_2 finished) {
                super(2);
                this.weakView = weakView;
                this.weakViewProperty = weakViewProperty;
                this.finished = finished;
            }

            @Override
            public Object p(Object chainHandle, Object throwable) {
                onError((ChainHandle<K>) chainHandle, (Throwable) throwable);
                return kotlin.Unit.INSTANCE;
            }

            public final void onError(ChainHandle<K> chainHandle, Throwable throwable) {
                final View view = (View) weakView.getValue(null, weakViewProperty);
                if (view == null) return;
                finished.element = true;
                if (!Intrinsics.areEqual(sourceOf(ViewLoader.this), view.getTag(2147418114))) return;
                view.setTag(2147418113, null);
                final b.f.a.b_2 callback = failureCallbackOf(ViewLoader.this);
                if (callback != null) {
                    callback.invoke(view);
                }
                view.setTag(2147418115, BaseImageRequest.PlaceholderState.ErrorState.error);
            }
        }

        final class ResultHandler extends l implements b.f.a.b_2 {
            final LazyValue weakView;
            final g weakViewProperty;
            final v.a_2 finished;

            ResultHandler(LazyValue weakView, g weakViewProperty, v.a_2 finished) {
                super(1);
                this.weakView = weakView;
                this.weakViewProperty = weakViewProperty;
                this.finished = finished;
            }

            @Override
            public Object invoke(Object result) {
                return onResult((K) result);
            }

            public final b.s onResult(K result) {
                b.s unit = null;
                final View view = (View) weakView.getValue(null, weakViewProperty);
                if (view != null) {
                    finished.element = true;
                    if (Intrinsics.areEqual(sourceOf(ViewLoader.this), view.getTag(2147418114))) {
                        view.setTag(2147418113, null);
                        final m callback = resultCallbackOf(ViewLoader.this);
                        if (callback != null) {
                            callback.p(result, view);
                        }
                        view.setTag(2147418115, BaseImageRequest.PlaceholderState.SuccessState.success);
                    }
                    unit = kotlin.Unit.INSTANCE;
                }
                return unit;
            }
        }

        final ChainData onFinish = loader.catchException(new FailureHandler(weakView, weakViewProperty, finished))
                .onWorker().map(new ResultHandler(weakView, weakViewProperty, finished))
                .onWorker().runWithoutListener(this.source);
        if (!finished.element) {
            target.setTag(2147418113, onFinish);
        }
        return 0;
    }

    public static final b.f.a.b_2 failureCallbackOf(ViewLoader thi$) {
        return thi$.failureCallback;
    }

    public static final m resultCallbackOf(ViewLoader thi$) {
        return thi$.resultCallback;
    }

    public static final Object sourceOf(ViewLoader thi$) {
        return thi$.source;
    }

}
