/*
 * Wires a URL bar and an optional home pager to search and engine-picker actions, with all the
 * work done in the constructor. It sets the bar to its compact state and routes taps on the bar's
 * inner layout and on the pager's search field to one shared clickAction. Either left-icon area
 * opens the engine picker. It also subscribes to search-engine changes so the pager's left icon
 * follows the chosen engine, with delivery on the main thread and a lifetime bound to the bar's
 * context and the pager's icon view. Without a pager, only the bar's own listeners are installed.
 */
package com.syrenor.spn.home;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.browser.BrowserEventReporter;
import com.syrenor.spn.event.SettingObservable;
import com.syrenor.spn.locationbar.SearchEngineHelper;
import com.syrenor.spn.locationbar.UrlBarLayout;
import com.sysatro.bitmap.BaseRequest;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.chain.ChainHandle;
import com.sysatro.lifecycle.StateTracker;
import com.sysatro.observe.FlowObserver;

public final class HomeBarController {
   /**
    * The bar passed in as root; its context is reused for the engine picker and for the observer's
    * lifecycle.
    */
   private final UrlBarLayout urlBar;
   /**
    * May be null; each use re-reads and null-checks it, and only the constructor assigns it.
    */
   private HomePagerNew homePager;
   /**
    * Shared action for the bar tap and the pager search tap; it starts as null, so the bar tap
    * does nothing until setClickAction is called.
    */
   private Function0<Unit> clickAction;

   public HomeBarController(UrlBarLayout root, HomePagerNew homePager) {
      Intrinsics.checkNotNullParameter(root, "root");
      this.urlBar = root;
      this.homePager = homePager;
      root.setCurShowType((UrlBarLayout.UrlBarState) UrlBarLayout.UrlBarState.CompactState.Companion.getCOMPACT());
      // The action is looked up on each click rather than captured here, so one set later still
      // applies.
      this.urlBar.getInLayout().setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            Function0<Unit> action = HomeBarController.this.getClickAction();
            if (action != null) {
               action.invoke();
            }
         }
      });
      SettingObservable settingObservable = SettingObservable.INSTANCE;
      // Keeps the home pager's engine icon in sync with the selected search engine
      final class IconBinder extends Lambda implements Function2 {
         IconBinder() {
            super(2);
         }

         @Override
         public Object invoke(Object handle, Object event) {
            this.updateLeftIcon((ChainHandle) handle, (SettingObservable.SearchEngineChangedEvent) event);
            return Unit.INSTANCE;
         }

         /**
          * The first argument is unused; the icon resource comes from the event's engine type, and
          * nothing happens when the pager or its icon is absent.
          */
         public final void updateLeftIcon(ChainHandle<Unit> handle, SettingObservable.SearchEngineChangedEvent param) {
            Intrinsics.checkNotNullParameter(handle, "<anonymous parameter 0>");
            Intrinsics.checkNotNullParameter(param, "param");
            HomePagerNew pager = HomeBarController.this.getHomePager();
            if (pager != null) {
               ImageView icon = pager.getInLeftIconIv();
               if (icon != null) {
                  icon.setImageResource(param.getSearchEngineType().getIconResId());
               }
            }
         }
      }

      // The observer gets main-thread delivery and a lifecycle scope before addObserver registers
      // it with the setting observable.
      FlowObserver observer = new FlowObserver<>(new IconBinder());
      RequestExtensionsKt.asMain(observer);
      StateTracker tracker = new StateTracker();
      Context rootContext = this.urlBar.getContext();
      Intrinsics.checkNotNullExpressionValue(rootContext, "root.context");
      HomePagerNew iconPager = this.homePager;
      // With no pager, bindView receives null.
      RequestExtensionsKt.withLifecycle(observer, tracker.bindContext(rootContext).bindView(iconPager != null ? iconPager.getInLeftIconIv() : null));
      settingObservable.addObserver(observer);
      // The bar's own left icon opens the picker anchored to the bar's inner layout, not to the
      // icon.
      this.urlBar.getInLeftIconLayout().setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            SearchEngineHelper helper = SearchEngineHelper.INSTANCE;
            Context context = HomeBarController.this.getUrlBar().getContext();
            Intrinsics.checkNotNullExpressionValue(context, "root.context");
            helper.showEnginePicker(context, (View) HomeBarController.this.getUrlBar().getInLayout());
         }
      });
      // Everything below is skipped when no pager was given.
      HomePagerNew pager = this.homePager;
      if (pager != null) {
         if (pager != null) {
            TextView searchView = pager.getSearch();
            if (searchView != null) {
               searchView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public final void onClick(View view) {
                     // The click is reported with the source "home" before the shared action runs.
                     BrowserEventReporter.INSTANCE.reportSearchClick("home");
                     Function0<Unit> action = HomeBarController.this.getClickAction();
                     if (action != null) {
                        action.invoke();
                     }

                     // Action 3 cancels the touch so the search field drops its pressed state
                     MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, 3, 0.0F, 0.0F, 0);
                     // After the action runs, the cancel event, the deselect and the focus clear
                     // together leave the search field looking untouched.
                     HomePagerNew currentPager = HomeBarController.this.getHomePager();
                     if (currentPager != null) {
                        TextView search = currentPager.getSearch();
                        if (search != null) {
                           search.dispatchTouchEvent(event);
                        }
                     }

                     HomePagerNew selectPager = HomeBarController.this.getHomePager();
                     if (selectPager != null) {
                        TextView search = selectPager.getSearch();
                        if (search != null) {
                           search.setSelected(false);
                        }
                     }

                     HomePagerNew focusPager = HomeBarController.this.getHomePager();
                     if (focusPager != null) {
                        TextView search = focusPager.getSearch();
                        if (search != null) {
                           search.clearFocus();
                        }
                     }
                  }
               });
            }
         }

         HomePagerNew iconLayoutPager = this.homePager;
         if (iconLayoutPager != null) {
            RelativeLayout iconLayout = iconLayoutPager.getInLeftIconLayout();
            if (iconLayout != null) {
               iconLayout.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public final void onClick(View view) {
                     HomePagerNew currentPager = HomeBarController.this.getHomePager();
                     // The picker is shown only if the pager still has its left-icon layout, which
                     // also serves as the anchor.
                     if (currentPager != null && currentPager.getInLeftIconLayout() != null) {
                        SearchEngineHelper helper = SearchEngineHelper.INSTANCE;
                        Context context = HomeBarController.this.getUrlBar().getContext();
                        Intrinsics.checkNotNullExpressionValue(context, "root.context");
                        HomePagerNew anchorPager = HomeBarController.this.getHomePager();
                        RelativeLayout anchor;
                        if (anchorPager != null) {
                           anchor = anchorPager.getInLeftIconLayout();
                        } else {
                           anchor = null;
                        }

                        // This cannot fail on this path, because the same layout was found
                        // non-null just above during this click.
                        Intrinsics.checkNotNull(anchor);
                        helper.showEnginePicker(context, (View) anchor);
                     }
                  }
               });
            }
         }
      }
   }

   // Default-argument constructor: bit 2 of the mask means homePager was omitted
   public HomeBarController(UrlBarLayout layout, HomePagerNew homePager, int mask, DefaultConstructorMarker marker) {
      // For example, mask 2 or 3 gives a controller with no pager, so only the bar listeners are
      // installed; mask 0 passes homePager through unchanged.
      this(layout, (mask & 2) != 0 ? (HomePagerNew) null : homePager);
   }

   public final UrlBarLayout getUrlBar() {
      return this.urlBar;
   }

   public final HomePagerNew getHomePager() {
      return this.homePager;
   }

   public final Function0<Unit> getClickAction() {
      return this.clickAction;
   }

   /**
    * Replaces any previous action; passing null turns it off.
    */
   public final void setClickAction(Function0<Unit> clickAction) {
      this.clickAction = clickAction;
   }
}
