/*
 * Lists sites the user can add to their grid. onCreate sets up the title bar and a vertical
 * RecyclerView with a header label on the first row. loadSites then runs GridSiteManager's list
 * flow through SiteFilter and swaps the result into the sites list behind the adapter. Each row is
 * a SiteViewHolder that shares the activity's one DaoSession. Binding a row loads its icon and
 * runs a per-URL check flow, whose result shows either the added label or the add button. Tapping
 * the add button hands the row to AddClickListener.
 */
package com.syrenor.spn.home.gridsite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.util.DisplayUtils;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.process.BaseSplashActivity;
import com.syrenor.spn.activity.SpnEditActivity;
import com.syrenor.spn.ui.RoundedBitmapDrawable;
import com.syrenor.spn.ui.TitleLayout;
import com.sysatro.cache.LoadRequest;
import com.sysatro.chain.Chain;
import com.sysatro.imageload.ImageLoader;
import com.sysatro.imageload.ImageViewLoader;
import com.sysatro.lifecycle.StateTracker;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class AddGridSiteActivity extends BaseSplashActivity {
   /**
    * Backing list for the adapter. applyList fills it in place and it is never reassigned, so
    * getItemCount and bindHolder always read the current data and see an empty list until the
    * first load finishes.
    */
   private ArrayList<GridSiteItem> sites;
   private RecyclerView recyclerView;
   /**
    * Taken once per activity and shared: every row holder gets it for its check and add flows, and
    * the edit screen receives its hash code.
    */
   private final DaoSession session = DaoProvider.instance.getSession();
   /**
    * Reads straight from sites with a single row type. viewType is ignored, and each holder is
    * built by SiteViewHolder.Companion with this activity and the shared session.
    */
   private final RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
         AddGridSiteActivity.SiteViewHolder siteHolder = (AddGridSiteActivity.SiteViewHolder)holder;
         this.bindHolder(siteHolder, index);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return (RecyclerView.ViewHolder)this.createHolder(parent, viewType);
      }

      public AddGridSiteActivity.SiteViewHolder createHolder(ViewGroup parent, int viewType) {
         return AddGridSiteActivity.SiteViewHolder.companion.create(AddGridSiteActivity.this, AddGridSiteActivity.this.session);
      }

      @Override
      public int getItemCount() {
         return AddGridSiteActivity.this.sites.size();
      }

      public void bindHolder(AddGridSiteActivity.SiteViewHolder holder, int position) {
         Object item = AddGridSiteActivity.this.sites.get(position);
         holder.bind((GridSiteItem)item);
      }
   };

   public AddGridSiteActivity() {
      this.sites = new ArrayList();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Context context = this;
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.add_grid_site_layout);
      this.setupTitleBar();
      View found = this.findViewById(R.id.add_grid_site_recycler_view);
      this.recyclerView = (RecyclerView)found;
      RecyclerView list = this.recyclerView;
      // Vertical and not reversed, so position 0, the one that gets the recommend header, sits at
      // the top.
      list.setLayoutManager((RecyclerView.LayoutManager)(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)));

      StickyHeaderDecoration decoration = new StickyHeaderDecoration(context);
      decoration.setStickyEnabled(false);
      // Only the first position gets the "recommend" header
      decoration.setLabelProvider(
            new Function1<Integer, String>() {
               @Override
               public String invoke(Integer index) {
                  return index == 0 ? AddGridSiteActivity.this.getString(R.string.recommend) : null;
               }
            });
      list.addItemDecoration((RecyclerView.ItemDecoration)decoration);
      list.setAdapter(this.adapter);
      this.loadSites();
   }

   private final void setupTitleBar() {
      View found = this.findViewById(R.id.title_bar);
      TitleLayout titleLayout = (TitleLayout)found;
      titleLayout.setBackClickListener(new Function0<Unit>() {
         @Override
         public Unit invoke() {
            AddGridSiteActivity.this.finish();
            return Unit.INSTANCE;
         }
      });
      titleLayout.setTitle(this.getString(R.string.add_applet));
      titleLayout.setTitleConfirm(R.drawable.abc_add_d);
      titleLayout.setConfirmClickListener(new Function0<Unit>() {
         @Override
         public Unit invoke() {
            // Opens the edit screen with edit type 128. The session goes along only as its int
            // hash code, not as the session itself.
            Intent intent = new Intent((Context)AddGridSiteActivity.this, SpnEditActivity.class);
            intent.putExtra("option_session_hash_code", AddGridSiteActivity.this.session.hashCode());
            intent.putExtra("key_edit_type", 128);
            AddGridSiteActivity.this.startActivity(intent);
            return Unit.INSTANCE;
         }
      });
   }

   private final void loadSites() {
      // SiteFilter turns the flow's site info list into GridSiteItem rows and the last step copies
      // them into sites. applyList therefore always receives a list, which is empty when the
      // source was null.
      Chain chain = GridSiteManager.instance.getFavoriteListFlow().map(SiteFilter.INSTANCE).map(new Function1() {
         @Override
         public Object invoke(Object list) {
            this.applyList((ArrayList)list);
            return Unit.INSTANCE;
         }

         public final void applyList(ArrayList<GridSiteItem> it) {
            // Clear followed by addAll replaces the contents in place. notifyDataSetChanged is
            // needed because the row count and every position may change at once.
            AddGridSiteActivity.this.sites.clear();
            AddGridSiteActivity.this.sites.addAll((Collection)it);
            AddGridSiteActivity.this.adapter.notifyDataSetChanged();
         }
      }).onWorker();
      Context context = this;
      // A StateTracker bound to this activity is attached before the run, so the chain carries the
      // activity's lifecycle from its start.
      chain.bindLifecycle(new StateTracker().bindContext(context)).runWithoutListener(null);
   }

   /**
    * One row of the list. site is set in bind and read later by AddClickListener, so a recycled
    * holder adds whatever site it was last bound to. The added state is shown either by addedView
    * or by addButton, and updateAddedState leaves exactly one of them visible.
    */
   static final class SiteViewHolder extends RecyclerView.ViewHolder {
      public static final AddGridSiteActivity.SiteViewHolder.Companion companion = new AddGridSiteActivity.SiteViewHolder.Companion();
      private final DaoSession session;
      private final View root;
      private GridSiteItem site;
      private final ImageView iconView;
      private final TextView titleView;
      private final TextView urlView;
      private final TextView addedView;
      private final ImageView addButton;

      // Lets the click listener classes update the added state from outside the holder
      public static final void setAdded(AddGridSiteActivity.SiteViewHolder holder, boolean added) {
         holder.updateAddedState(added);
      }

      public final DaoSession getSession() {
         return this.session;
      }

      public final View getRoot() {
         return this.root;
      }

      public final GridSiteItem getSite() {
         return this.site;
      }

      /**
       * site is stored first because loadIcon, loadPreview and the later click all read this.site.
       * 4 is View.INVISIBLE, the visibility addedView takes while its check is running.
       */
      public final void bind(GridSiteItem data) {
         this.site = data;
         this.loadIcon();
         this.titleView.setText(data.getTitle());
         this.urlView.setText(data.getUrl());
         this.loadPreview(4);
      }

      /**
       * Resolves the scheme of the site's logo URL. An unknown scheme shows the file_type_unknow
       * drawable, an assets URL loads normally, and any other scheme loads with cacheOnly. Each
       * loaded bitmap is wrapped in a RoundedBitmapDrawable with 6dp corners.
       */
      private final void loadIcon() {
         LoadRequest.Scheme scheme = LoadRequest.Scheme.Resolver.resolve(
               this.site != null ? this.site.resolveLogoUrl() : null);
         if (Intrinsics.areEqual(scheme, LoadRequest.Scheme.UNKNOWN.INSTANCE)) {
            this.iconView.setImageResource(R.drawable.file_type_unknow);
         } else {
            ImageViewLoader loader = ImageLoader.shared.load(
                  this.site != null ? this.site.resolveLogoUrl() : null);
            if (!Intrinsics.areEqual(scheme, LoadRequest.Scheme.ASSETS.INSTANCE)) {
               loader.cacheOnly();
            }

            loader.setDrawableTransform(
                  new Function1() {
                     @Override
                     public Object invoke(Object bitmap) {
                        return this.toDrawable((Bitmap)bitmap);
                     }

                     public final Drawable toDrawable(Bitmap bitmap) {
                        Context context = SiteViewHolder.this.getRoot().getContext();
                        Resources resources = context.getResources();
                        RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(resources, bitmap);
                        drawable.setCornerRadius(DisplayUtils.dpToPx(SiteViewHolder.this.getRoot().getContext(), 6.0F));
                        return (Drawable)drawable;
                     }
                  }
            ).into(this.iconView);
         }

      }

      /**
       * Runs GridSiteManager's check flow for the site URL through ImageLoader.createView,
       * targeting addedView. On start addedView gets preVisibility; on result it is made visible
       * before updateAddedState settles the final state. Example: a false result sets VISIBLE,
       * then updateAddedState(false) sets GONE and shows addButton, while a true result leaves the
       * added label visible and hides the button.
       */
      private final void loadPreview(int preVisibility) {
         ImageLoader imageLoader = ImageLoader.shared;
         GridSiteItem currentSite = this.site;
         // A null site, or a site without a URL, falls back to an empty URL rather than null.
         String url = "";
         if (currentSite != null) {
            String siteUrl = currentSite.getUrl();
            if (siteUrl != null) {
               url = siteUrl;
            }
         }

         imageLoader.createView(url, GridSiteManager.instance.createTypedUrlCheckFlow(this.session))
               .setStartCallback(new VisibilityApplier(preVisibility))
               .setResultCallback(new Function2() {
                  @Override
                  public Object invoke(Object added, Object target) {
                     this.applyVisibility((Boolean)added, (View)target);
                     return Unit.INSTANCE;
                  }

                  public final void applyVisibility(boolean added, View target) {
                     target.setVisibility(View.VISIBLE);
                     SiteViewHolder.this.updateAddedState(added);
                  }
               }).loadInto(this.addedView);
      }

      /**
       * The selected flag on addedView stores the state. Both the text and which of the two views
       * shows follow from reading that flag back.
       */
      private final void updateAddedState(boolean isAdded) {
         this.addedView.setSelected(isAdded);
         if (this.addedView.isSelected()) {
            this.addedView.setText(this.root.getContext().getString(R.string.added));
            this.addedView.setVisibility(View.VISIBLE);
            this.addButton.setVisibility(View.GONE);
         } else {
            this.addedView.setText(this.root.getContext().getString(R.string.add));
            this.addedView.setVisibility(View.GONE);
            this.addButton.setVisibility(View.VISIBLE);
         }

      }

      public SiteViewHolder(View root, DaoSession session) {
         super(root);
         this.root = root;
         this.session = session;
         // The row is inflated with a null parent, so the XML's layout params are not applied.
         // This sets full width and a fixed 64dp height instead.
         this.root.setLayoutParams(
               new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(this.root.getContext(), 64.0F))
         );
         View found = this.root.findViewById(R.id.add_grid_site_rv_item_icon);
         this.iconView = (ImageView)found;
         found = this.root.findViewById(R.id.add_grid_site_rv_item_title);
         this.titleView = (TextView)found;
         found = this.root.findViewById(R.id.search_pager_history_item_url);
         this.urlView = (TextView)found;
         found = this.root.findViewById(R.id.search_pager_history_item_added);
         this.addedView = (TextView)found;
         found = this.root.findViewById(R.id.iv_item_add);
         this.addButton = (ImageView)found;
         // The listener keeps this holder and reads getSite at click time, so it always acts on
         // the site bound most recently.
         this.addButton.setOnClickListener(new AddClickListener(this));
      }

      public static final class Companion {
         private Companion() {
         }

         public final AddGridSiteActivity.SiteViewHolder create(Context context, DaoSession session) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.add_grid_site_rv_item, (ViewGroup)null);
            return new AddGridSiteActivity.SiteViewHolder(view, session);
         }
      }
   }
}
