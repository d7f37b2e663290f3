/*
 * History node for store content whose native view can be rebuilt from a Bundle. The constructor
 * copies the bundle, reads the title, uri and view type from fixed keys, and keeps an optional
 * ready-made view. getNativeView builds the view lazily through the ViewRestorer held by
 * TabController when none was given, and caches the result. A restorer must be registered there
 * before the first lazy restore, or an IllegalArgumentException is thrown; onDestroy releases
 * whatever view exists.
 */
package com.syrenor.spn.tab;

import android.content.Context;
import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StoreNode extends TabNode {
    public static final Companion Companion = new Companion();
    private TabContent nativeView;
    private Bundle restoreData;
    private final Context context;
    private ViewType viewType;

    public StoreNode(Context context, Bundle restore) {
        this(context, restore, null);
    }

    public StoreNode(Context context, Bundle restore, TabContent view) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(restore, "restore");

        this.context = context;
        // A copy is stored so that later puts or removes on the caller's bundle do not change this
        // node's restore data.
        setRestoreData(new Bundle(restore));

        this.nativeView = view;

        // A missing title or uri key leaves TabNode's default empty string.
        String title = restore.getString("node_store_title_key");
        if (title != null) {
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(title, "it");
            super.setTitle(title);
        }

        String uri = restore.getString("node_store_url_key");
        if (uri != null) {
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(uri, "it");
            super.setUri(uri);
        }

        // getInt returns 0 for a missing key, and findById maps 0 to null, so the node falls back
        // to DefaultViewType (id 16); 16 is the only id recognised.
        int typeId = restore.getInt("store_native_view_type");
        ViewType targetType = ViewType.companion.findById(typeId);
        if (targetType == null) {
            targetType = (ViewType) ViewType.DefaultViewType.instance;
        }

        viewType = targetType;
    }

    // The view argument is left out when bit 4 of the mask is set
    public StoreNode(Context context, Bundle restore, TabContent view, int defaultsMask, DefaultConstructorMarker marker) {
        // Kotlin default-argument bridge: for example, mask 4 (binary 100) gives a null view,
        // while mask 0 keeps the passed view.
        this(context, restore, (defaultsMask & 4) != 0 ? (TabContent) null : view);
    }

    @Override
    public void setRestoreData(Bundle data) {
        restoreData = data;
    }

    @Override
    public Bundle getRestoreData() {
        return restoreData;
    }

    public final ViewType getViewType() {
        return viewType;
    }

    @Override
    public TabContent getNativeView() {
        TabContent view = nativeView;

        // restoreData starts as a non-null copy, so this branch throws only if
        // setRestoreData(null) was called later.
        if (view == null) {
            Bundle bundle = getRestoreData();
            if (bundle == null) {
                throw new IllegalArgumentException("view and restoreData can not all be null!");
            }

            Bundle data = bundle;
            view = Companion.restoreView(data);
            // The restored view is cached, so later calls reuse it instead of restoring again.
            nativeView = view;
        }

        return view;
    }

    @Override
    public NodeType getNodeType() {
        return (NodeType) NodeType.StoreNodeType.instance;
    }

    @Override
    public void onDestroy() {
        // Only a view that was passed in or already restored is released; no restore is triggered
        // here.
        TabContent content = nativeView;
        if (content != null) {
            content.releaseView();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final TabContent restoreView(Bundle data) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
            // TabController.instance supplies the restorer; null means none has been set yet.
            ViewRestorer restorer = TabController.instance.getNativeViewRestore();
            if (restorer == null) {
                throw new IllegalArgumentException("NativeViewRestore must be create before restore view!");
            } else {
                return restorer.restore(data);
            }
        }
    }

    /**
     * Singleton view-type tags with int ids, so a type can be saved in a Bundle and looked up
     * again.
     */
    public abstract static class ViewType {
        public static final Companion companion = new Companion();
        private final int id;

        private ViewType(int id) {
            this.id = id;
        }

        public final int getId() {
            return id;
        }

        public static final class DefaultViewType extends ViewType {
            public static final DefaultViewType instance;

            private DefaultViewType() {
                super(16);
            }

            static {
                instance = new DefaultViewType();
            }
        }

        public static final class Companion {
            private Companion() {
            }

            public final ViewType findById(int id) {
                // Returns DefaultViewType for 16 and null for any other id, for example 0.
                return (ViewType) (id == ((ViewType) ViewType.DefaultViewType.instance).getId() ? (ViewType) ViewType.DefaultViewType.instance : null);
            }
        }
    }
}
