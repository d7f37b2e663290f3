/*
 * Shows one history entry as a list row. The factory inflates the row layout, the constructor
 * finds the image, title, URL and delete views, and bind fills them for an entry and starts a
 * thumbnail load. The thumbnail has two sources, the entry's stored logo bytes and a cached site
 * icon, tried in an order set by the entry's status. The callback classes chain a second attempt
 * when the first fails and switch the status to the source that worked.
 */
package com.syrenor.spn.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.syrenor.util.DisplayUtils;
import com.syrenor.dao.gen.HistoryEntity;
import com.syrenor.process.UrlUtils;
import com.sysatro.imageload.ImageLoader;
import com.sysatro.imageload.ImageViewLoader;

import free.speedvpn.video.downloader.R;

public final class RecordViewHolder extends RecyclerView.ViewHolder {

    public static final Factory factory = new Factory(null);
    /**
     * 上下文
     */
    private final Context context;
    private final View rootView;
    private final FrameLayout contentFrame;
    private final ImageView thumbnailView;
    private final TextView urlView;
    private final TextView titleView;
    /**
     * Decides whether an entry is drawn as checked; if it is unset or returns null, the row is
     * unchecked.
     */
    private Function1<? super HistoryEntity, Boolean> checkedPredicate;
    private final ImageView deleteButton;
    /**
     * Entry currently shown; null until the first bind. Image callbacks compare it with the entry
     * they were started for, and the delete button acts on it.
     */
    private HistoryEntity info;

    public RecordViewHolder(Context context, View rootView) {
        super(rootView);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        this.context = context;
        this.rootView = rootView;
        // The layout is inflated without a parent, which drops the root's own layout parameters,
        // so width is set to match parent (-1) and height to 64 dp here.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(-1, DisplayUtils.dpToPx(this.context, 64.0f)));
        View findViewById = this.itemView.findViewById(R.id.imageContent);
        Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.imageContent)");
        this.contentFrame = (FrameLayout) findViewById;
        View findViewById2 = this.itemView.findViewById(R.id.record_item_image);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.record_item_image)");
        this.thumbnailView = (ImageView) findViewById2;
        View findViewById3 = this.itemView.findViewById(R.id.record_item_url);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.record_item_url)");
        this.urlView = (TextView) findViewById3;
        View findViewById4 = this.itemView.findViewById(R.id.record_item_title);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "itemView.findViewById(R.id.record_item_title)");
        this.titleView = (TextView) findViewById4;
        View findViewById5 = this.itemView.findViewById(R.id.ivDelete);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "itemView.findViewById(R.id.ivDelete)");
        ImageView imageView = (ImageView) findViewById5;
        this.deleteButton = imageView;
        // Before any bind there is no entry, so a tap does nothing.
        imageView.setOnClickListener(clickedView -> {
            HistoryEntity info2 = getInfo();
            if (info2 != null) {
                info2.cnDelete();
            }
        });
    }

    public final View getRootView() {
        return this.rootView;
    }

    public final ImageView getThumbnailView() {
        return this.thumbnailView;
    }

    public final HistoryEntity getInfo() {
        return this.info;
    }

    public final void setCheckedPredicate(Function1<? super HistoryEntity, Boolean> function1) {
        this.checkedPredicate = function1;
    }

    public final void setChecked(boolean z) {
        // Checked rows swap the round background for the checked one and hide both the thumbnail
        // and the delete button (8 is GONE); unchecked rows show both (0 is VISIBLE).
        this.contentFrame.setBackgroundResource(z ? R.drawable.abc_edit_list_checked_new_d : R.drawable.history_circle_background);
        this.thumbnailView.setVisibility(z ? 8 : 0);
        this.deleteButton.setVisibility(!z ? 0 : 8);
    }

    public final void bind(HistoryEntity historyEntity) {
        Intrinsics.checkNotNullParameter(historyEntity, "m");
        this.info = historyEntity;
        TextView textView = this.titleView;
        boolean z = false;
        // An empty title falls back to the display form of the URL, so such a row shows the same
        // text on both lines.
        textView.setText(historyEntity.getTitle().length() == 0 ? UrlUtils.getDisplayUrl(historyEntity.getUrl()) : historyEntity.getTitle());
        this.urlView.setText(UrlUtils.getDisplayUrl(historyEntity.getUrl()));
        // The predicate is asked again on every bind, so a recycled holder never keeps the
        // previous entry's checked look.
        Function1<? super HistoryEntity, Boolean> function1 = this.checkedPredicate;
        if (function1 != null) {
            Boolean checked = function1.invoke(historyEntity);
            if (checked != null) {
                z = checked;
            }
        }
        setChecked(z);
        // Runs after the info field is set, so the callbacks' recycled-row check sees this entry.
        loadThumbnail(historyEntity);
    }

    // Status 0 tries the stored logo first and falls back to the site icon; any other status tries the icon first.
    private final void loadThumbnail(HistoryEntity historyEntity) {
        BitmapLoader bitmapLoader = new BitmapLoader(historyEntity);
        if (historyEntity.getStatus() != 0) {
            // URLs without a scheme get https for the icon lookup; ones starting with http,
            // including https, are used as they are.
            String str = "https://" + historyEntity.getUrl();
            if (StringsKt.startsWith(historyEntity.getUrl(), "http", false)) {
                str = historyEntity.getUrl();
            }
            // Icon first, from cache only, with the default web placeholder; on failure the
            // callback falls back to the stored logo through the same bitmap loader.
            ImageLoader.shared.load(UrlUtils.getIconUrl(str)).setPlaceholder(R.drawable.abc_default_web_d).cacheOnly().setCallback((Function3<? super String, ? super Boolean, ? super String, Unit>) new ThumbnailLoadCallback(this, historyEntity, bitmapLoader)).into(this.thumbnailView);
            return;
        }
        ((ImageViewLoader) ImageLoader.shared.loadWithTransform(historyEntity.getUrl(), bitmapLoader).setPlaceholder(R.drawable.abc_default_web_d)).cacheOnly().setCallback((Function3<? super String, ? super Boolean, ? super String, Unit>) new ImageLoadCallback(this, historyEntity)).into(this.thumbnailView);
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Each call inflates a new, unattached row view and wraps it in a holder.
         */
        public final RecordViewHolder create(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Object obj = RecordViewHolder.factory;
            View inflate = LayoutInflater.from(context).inflate(R.layout.history_record_item, null);
            Intrinsics.checkNotNullExpressionValue(inflate, "LayoutInflater.from(cont\u2026istory_record_item, null)");
            return new RecordViewHolder(context, inflate);
        }
    }
}
