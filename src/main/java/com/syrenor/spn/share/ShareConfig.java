/*
 * Collects share settings through a fluent builder and hands them to a popup. Callers get a
 * ShareContentBuilder from with or from, which both delegate to the one shared builderFactory.
 * They set fields with chained setters, several of which are aliases for the same field, and then
 * call share. share builds a ShareItem and shows a SharePopup for it. The package array is a
 * static shared by the class and the factory, and selectedPackage is a mutable static that starts
 * empty.
 */
package com.syrenor.spn.share;

import android.content.Context;
import android.graphics.Bitmap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ShareConfig {

    /**
     * One factory instance serves every caller; passing null selects the public constructor, which
     * just delegates to the private one.
     */
    public static final ShareBuilderFactory builderFactory = new ShareBuilderFactory(null);

    public static String selectedPackage = "";
    /**
     * getSharePackages returns this array by reference, so every caller sees the same instance;
     * ShareResolverAdapter reads its length as a loop bound.
     */
    private static final String[] sharePackages = new String[]{
            "com.tencent.pengyouquan",
            "com.tencent.mm",//微信
            "com.qzone",//qq空间
            "com.tencent.mobileqq",//qq
            "com.sina.weibo",//新浪微博
    };

    public static final String[] getSharePackages() {
        return sharePackages;
    }

    /** A builder for sharing from context; with and from are the names its callers use. */
    public static final ShareContentBuilder with(Context context) {
        return builderFactory.newBuilder(context);
    }

    public static final ShareContentBuilder from(Context context) {
        return builderFactory.newBuilder(context);
    }

    public static final class ShareBuilderFactory {
        private ShareBuilderFactory() {
        }

        /**
         * Ignores the marker and runs the private constructor, which lets ShareConfig create its
         * single instance.
         */
        public ShareBuilderFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final String[] getSharePackages() {
            return ShareConfig.getSharePackages();
        }

        /**
         * Intrinsics throws if context is null; otherwise each call returns a new builder, so
         * separate share flows never share builder state.
         */
        public final ShareContentBuilder newBuilder(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return new ShareContentBuilder(context);
        }
    }


    /**
     * Mutable holder of share settings; fields never set stay null, 0 or false and are copied to
     * the ShareItem that way.
     */
    public static final class ShareContentBuilder {
        private final Context context;
        private String shareTag;
        private int type;
        private String description;
        private String title;
        private Bitmap bitmap;
        private boolean persistent;
        private String url;
        private int imageType;

        public ShareContentBuilder(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
        }

        public final ShareContentBuilder setUrl(String url) {
            Intrinsics.checkNotNullParameter(url, "url");
            this.url = url;
            return this;
        }

        public final ShareContentBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public final ShareContentBuilder setDescription(String description) {
            Intrinsics.checkNotNullParameter(description, "description");
            this.description = description;
            return this;
        }

        public final ShareContentBuilder setTitle(String title) {
            Intrinsics.checkNotNullParameter(title, "title");
            this.title = title;
            return this;
        }

        /**
         * A non-null bitmap also sets imageType to 1003, which build passes on as the item's mode;
         * a null bitmap clears the bitmap but leaves imageType as it was.
         */
        public final ShareContentBuilder setBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                imageType = 1003;
            }
            this.bitmap = bitmap;
            return this;
        }

        public final ShareContentBuilder setCache(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        // The names the menus use for the same settings.
        public final ShareContentBuilder setIcon(Bitmap bitmap) {
            return setBitmap(bitmap);
        }

        public final ShareContentBuilder setImage(Bitmap bitmap) {
            return setBitmap(bitmap);
        }

        public final ShareContentBuilder setText(String description) {
            return setDescription(description);
        }

        public final ShareContentBuilder setShareApp(boolean persistent) {
            return setCache(persistent);
        }

        public final ShareContentBuilder setAppShare(boolean persistent) {
            return setCache(persistent);
        }

        public final ShareContentBuilder setRequestCode(int type) {
            return setType(type);
        }

        /**
         * Copies the fields under different names: persistent becomes enabled, shareTag becomes
         * fileUrl and imageType becomes mode. Each call makes a new item, so build can be called
         * more than once.
         */
        public final ShareItem build() {
            ShareItem shareItem = new ShareItem();
            shareItem.setTitle(title);
            shareItem.setUrl(url);
            shareItem.setDescription(description);
            shareItem.setEnabled(persistent);
            shareItem.setFileUrl(shareTag);
            shareItem.setType(type);
            shareItem.setMode(imageType);
            shareItem.setBitmap(bitmap);
            return shareItem;
        }

        /**
         * Builds a new item on every call and shows it in a popup tied to the builder's context.
         */
        public final void share() {
            ShareItem shareItem = build();
            SharePopup sharePopup = new SharePopup(context, shareItem);

            sharePopup.show();
        }
    }
}
