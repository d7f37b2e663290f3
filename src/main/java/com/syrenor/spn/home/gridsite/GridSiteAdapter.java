/*
 * Drives the home grid of site shortcuts from a list of GridSiteItem models, with one extra
 * trailing "add" cell, so the item count is the list size plus one. Binding fills each holder from
 * its model, and the add cell gets a lazily built model. Moves give the moved item a new position
 * value between its neighbours, or renumber the whole list when no gap is left. Removal and moves
 * stamp the item with an end time and an operation type before calling cnUpdate. Clicks and
 * edit-mode requests are ignored while the grid is dragging, and opening a site goes through a
 * throttle.
 */
package com.syrenor.spn.home.gridsite;

import android.content.Context;
import android.view.View;

import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.dao.gen.ItemType;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.AppContextHolder;
import com.syrenor.process.UrlUtils;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.common.unit.ActionThrottle;
import com.common.unit.AnalyticsReporter;
import com.common.unit.report.ReportPayload;
import com.download.ytb.home.saver.StatusSaverActivity;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.cache.Prefs;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public abstract class GridSiteAdapter extends DragGridAdapter<SiteItemHolder> {
   /**
    * Indices stored here make isDraggableHolder return true once; each index is dropped from the
    * set when it is consulted.
    */
   private final HashSet<Integer> removedIndices;
   private final Context context;
   /**
    * Model for the trailing add cell, created on first bind of the last slot and reused
    * afterwards.
    */
   private GridSiteItem addMoreModel;
   private final DragGridView gridPage;
   public static final GridSiteAdapter.Companion companion;

   public abstract ArrayList<GridSiteItem> getMGridSiteModel();

   public abstract DaoSession getDao();

   public final DragGridView getGridPage() {
      return this.gridPage;
   }

   public final int getLastIndex() {
      return this.getMGridSiteModel().size() - 1;
   }

   /**
    * The index selects the list model, or the add model when it equals the list size. The result
    * is true when no model matches, for example a negative or out-of-range index, or when the cell
    * view reports that its data differs from the model.
    */
   public boolean isDraggableHolder(SiteItemHolder holder) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      if(removedIndices.remove(holder.getIndex())) {
         return true;
      }
      GridSiteItem model=null;
      if (holder.getIndex() < 0) {
       model = null;
      } else {
         if (holder.getIndex() < this.getMGridSiteModel().size()) {
            model = this.getMGridSiteModel().get(holder.getIndex());
         } else if (holder.getIndex() == this.getMGridSiteModel().size()) {
            model = this.addMoreModel;
         } else {
            model = null;
         }
      }

      return model == null || holder.getItemView().isDataChanged(model);
   }

   /**
    * Pins the first cell and the trailing add cell. With 5 models the count is 6, so only indices
    * 1 to 4 can move.
    */
   public boolean isMovable(int index) {
      return index != this.getItemCount() - 1 && index != 0;
   }

   /**
    * Linear scan using equals over the list only, so the add cell is never matched; returns -1
    * when nothing matches.
    */
   public int indexOf(Object data) {
      Intrinsics.checkNotNullParameter(data, "data");
      int nextIndex = 0;

      Iterator<GridSiteItem> iterator = this.getMGridSiteModel().iterator();

      while(iterator.hasNext()) {
         GridSiteItem model = iterator.next();
         int index = nextIndex++;
         if (index < 0) {
            CollectionsKt.throwIndexOverflow();
         }

         if (Intrinsics.areEqual(data, model)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Builds a fresh holder with a new cell view on every call; position is not used.
    */
   public SiteItemHolder createHolder(int position) {
      return new SiteItemHolder(new GridCellView(this.context));
   }

   public SiteItemHolder getItem(int position) {
      return this.createHolder(position);
   }

   /**
    * The target is clamped to the list's last index before the removal, and lastIndex is also
    * taken before the removal. A target equal to it therefore appends at the end of the shortened
    * list. Example: with 5 items, a move from 1 to 4 removes index 1, leaving 4 items, and add(4)
    * appends.
    */
   public void onItemMove(int originIndex, int targetIndex) {
      int target = Math.min(targetIndex, CollectionsKt.getLastIndex(this.getMGridSiteModel()));
      int lastIndex = CollectionsKt.getLastIndex(this.getMGridSiteModel());
      GridSiteItem model = this.getMGridSiteModel().remove(originIndex);
      Intrinsics.checkNotNullExpressionValue(model, "mGridSiteModel.removeAt(originIndex)");
      boolean normalize = false;
      int newPos = model.getPosition();
      // At the front the new value is one step below the current first item; at the end it is one
      // step above the current last item.
      if (target == 0) {
         newPos = this.getMGridSiteModel().get(target).getPosition() - AppContextHolder.getPositionStep();
      } else {
         if (target == lastIndex) {
            int lastPos = this.getMGridSiteModel().get(CollectionsKt.getLastIndex(this.getMGridSiteModel())).getPosition();
            newPos = AppContextHolder.getPositionStep() + lastPos;
         } else {
            int prevPos = this.getMGridSiteModel().get(target - 1).getPosition();
            int nextPos = this.getMGridSiteModel().get(target).getPosition();
            // Example: neighbours 100 and 200 give 150. Neighbours 100 and 102 have a gap of only
            // 2, so the whole list is renumbered instead.
            if (nextPos - prevPos > 2) {
               newPos = (prevPos + nextPos) / 2;
            } else {
               // no room between the neighbours: renumber every position
               normalize = true;
            }
         }
      }

      model.setPosition(newPos);
      this.getMGridSiteModel().add(target, model);
      // After renumbering, the whole list goes to normalizePositionsFlow; otherwise only the moved
      // item is stamped and updated.
      if (normalize) {
         GridSiteManager.instance.normalizePositionsFlow(this.getDao()).runWithoutListener(CollectionsKt.toMutableList((java.util.Collection<GridSiteItem>) this.getMGridSiteModel()));
      } else {
         model.setEndTime(System.currentTimeMillis());
         model.setOperation(ItemType.SecondType.INSTANCE);
         model.cnUpdate();
      }

   }

   /**
    * The last index is always the add cell, because getItemCount adds one to the list size.
    */
   public void bindItem(SiteItemHolder holder, int index) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      GridSiteItem info;
      if (index == this.getItemCount() - 1) {
         info = this.addMoreModel;
         if(info == null) {
            info=  new GridSiteItem();
         }

         // This tag URL is what onItemClick, enterEditMode, openSite and SiteItemHolder.setState
         // compare against to recognise the add cell.
         info.setUrl("add_more_grid_item_tag");
         info.setLogoUrl(GridCellView.Companion.getAddIconUrl());
         String addString = holder.getRoot().getContext().getString(R.string.add);
         Intrinsics.checkNotNullExpressionValue(addString, "holder.root.context.getString(R.string.add)");
         info.setTitle(addString);
         this.addMoreModel = info;
         holder.getItemView().setAddButton(true);
      } else {
         holder.getItemView().setAddButton(false);
         // The click reads holder.getIndex() when it fires, not the bound index, and does nothing
         // while a folder is expanded.
         holder.getItemView().setOnDeleteClick((Function1<View, Unit>) it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            if (!GridSiteAdapter.this.getGridPage().isFolderExpanded()) {
               GridSiteAdapter.this.getGridPage().removeItemAnimated(holder.getIndex(), null);
            }
            return Unit.INSTANCE;
         });
         GridSiteItem model = this.getMGridSiteModel().get(index);
         Intrinsics.checkNotNullExpressionValue(model, "mGridSiteModel[index]");
         info = model;
      }

      this.updateHolder(holder, info);
   }

   /**
    * setInfo must run before any state change, because SiteItemHolder.setState reads the info from
    * a not-null delegate that throws while it is unset.
    */
   private final void updateHolder(SiteItemHolder dragCellHolder, GridSiteItem model) {
      dragCellHolder.setInfo(model);
      GridCellView itemContainer=  dragCellHolder.getItemView();
      itemContainer.bind(model);
      View root = dragCellHolder.getRoot();
      root.invalidate();
   }

   public boolean isDraggable(SiteItemHolder holder) {
      return isDraggableHolder(holder);
   }

   public void onBindItem(SiteItemHolder holder, int index) {
      bindItem(holder,index);
   }

   /**
    * Starting a drag is routed to the click handler, which only opens the site when the grid is
    * not dragging.
    */
   public void onDragStarted(SiteItemHolder holder) {
      onItemClick(holder);
   }

   /**
    * A swap request is treated as a request to enter edit mode, which also switches the grid to
    * DropState when it succeeds.
    */
   public boolean canSwapItem(SiteItemHolder item) {
      return this.enterEditMode(item);
   }

   public int getItemCount() {
      return this.getMGridSiteModel().size() + 1;
   }

   public void onStateChanged(DragGridView.DragState newState) {
      Intrinsics.checkNotNullParameter(newState, "newState");
   }

   /**
    * The add cell can't be removed. Other items are taken out of the list, stamped with FirstType
    * and the current time, and updated; when the list becomes empty, the grid is asked to collapse
    * the drag.
    */
   public boolean removeItem(int index) {
      if (index == this.getItemCount() - 1) {
         return false;
      } else {
         GridSiteItem model = this.getMGridSiteModel().remove(index);
         Intrinsics.checkNotNullExpressionValue(model, "mGridSiteModel.removeAt(index)");
         model.setEndTime(System.currentTimeMillis());
         model.setOperation(ItemType.FirstType.INSTANCE);
         model.cnUpdate();
         if (this.getMGridSiteModel().isEmpty()) {
            this.gridPage.tryCollapseDrag();
         }

         return true;
      }
   }

   public void onItemClick(SiteItemHolder item) {
      Intrinsics.checkNotNullParameter(item, "item");
      if (!this.gridPage.isDragging()) {
         this.openSite(item.getInfo());
         if (Intrinsics.areEqual("add_more_grid_item_tag", item.getInfo().getUrl())) {
            AnalyticsFacade.logEventContext(AppContextHolder.getAppContext(), "sdj_homebcard_add", "click","homepage");
         } else {
            // The reported position is 1-based, so the cell at index 0 is logged as "1".
            AnalyticsFacade.logEventExtended(AppContextHolder.getAppContext(), "sdj_homebcard", "click","homepage",String.valueOf(item.getIndex() + 1),item.getInfo().getTitle());
         }

      }
   }

   /**
    * Returns true only when the grid is idle and the cell is neither the add tag nor the show-all
    * tag; only then does the grid enter DropState.
    */
   public boolean enterEditMode(SiteItemHolder item) {
      boolean result=false;
      Intrinsics.checkNotNullParameter(item, "item");
      if (!this.gridPage.isDragging()) {
         if (!Intrinsics.areEqual("add_more_grid_item_tag", item.getInfo().getUrl()) && !Intrinsics.areEqual("show_all_grid_item_tag", item.getInfo().getUrl())) {
            result=true;
         }
      }
      if(result) {
         gridPage.setState(DragGridView.DragState.DropState.INSTANCE);
      }
      return result;
   }

   private final void openSite(GridSiteItem refresh) {
      // Calls that arrive while the throttle is not ready are dropped silently.
      if (!ActionThrottle.getInstance().isReady()){
         return;

      }

         String url = refresh.getUrl();
         // Each hash case still confirms the URL with equals. Any other URL, or a case that fails
         // its equals check, falls through to the WhatsApp check and the normal open path.
         switch(url.hashCode()) {
         case 694737511:

            if(url.equals("show_all_grid_item_tag")) {
               // The show-all tag opens the site activity with false and the add tag opens it with
               // true.
               AddGridSiteActivityNew.start(this.context, false);

               AnalyticsFacade.logEvent(this.context, "sd_browser_shortcut_allsites");

               return;
            }

            break;
         case 1130385979:

            if (url.equals("add_more_grid_item_tag")) {
               AddGridSiteActivityNew.start(this.context, true);

               AnalyticsFacade.logEvent(this.context, "sd_browser_shortcut_add");

               return;
            }
         }
      // The WhatsApp home URL opens the status saver instead, but only when this preference flag
      // is set; the flag defaults to false.
      if (Intrinsics.areEqual("https://www.whatsapp.com/", refresh.getUrl()) && Prefs.getBoolean("mmkv_key_whatsapp_switch_config", false)){
         StatusSaverActivity.start(this.context, "local", "button");
         return;

      } else {
         AnalyticsReporter.logEventWithParam("dl_browser_shortcut_click", "website", refresh.getUrl());
         ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();

         // The item's order is reported as the action string, alongside the title, the URL and its
         // extracted host.
         segment.setAction(String.valueOf(refresh.getOrder()));
         segment.setTitle(refresh.getTitle());
         segment.setUrl(refresh.getUrl());
         segment.setHost(UrlUtils.extractHost(refresh.getUrl()));
         AnalyticsFacade.registerListener("sd_browser_shortcut_click", segment);
         TabController.instance.loadUrlInTab(refresh.getUrl(), false, false, TabNode.SourceType.ShortcutSource.instance);
      }
   }

   public GridSiteAdapter(Context context, DragGridView mGridPage) {
      super();
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(mGridPage, "mGridPage");
      this.context = context;
      this.gridPage = mGridPage;
      // The set starts empty; this class only reads and removes entries.
      this.removedIndices = new HashSet();
   }

   static {
      companion = new Companion((DefaultConstructorMarker)null);
   }

   /**
    * Holds no members; only the single static instance is created.
    */
   public static final class Companion {
      private Companion() {
      }


      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }

 
}
