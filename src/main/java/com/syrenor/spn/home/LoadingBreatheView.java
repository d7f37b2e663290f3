/*
 * Shows a pulsing site icon centred over the browser while the current tab loads, then zooms it
 * out and hides the view once the page finishes, reports a title, or the tab changes. On
 * construction the view registers a page client, a chrome client and a tab listener with the
 * TabController singleton. A switch to a loading tab calls showIfNeeded, which skips URLs matching
 * the urls list and otherwise makes the view visible, starts an icon lookup and starts the endless
 * breathing set. The logo URL comes from a static site list, fetched once through the grid-site
 * favourite flow and then cached. Ending the breathing set fires its end listener, which runs the
 * one-shot zoom-out that sets the view GONE; onDestroy must be called to unregister the callbacks.
 */
package com.syrenor.spn.home;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import com.syrenor.util.DisplayUtils;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.home.gridsite.GridSiteManager;
import com.syrenor.spn.home.gridsite.SiteInfo;
import com.syrenor.spn.tab.NoOpTabListener;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabListener;
import com.syrenor.spn.tab.TabNode;
import com.syrenor.spn.tab.BrowserTab;
import com.syrenor.spn.ui.RoundedBitmapDrawable;
import com.sysatro.bitmap.BaseRequest;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.chain.Chain;
import com.sysatro.chain.ChainHandle;
import com.sysatro.imageload.ImageLoader;
import com.sysatro.lifecycle.StateTracker;
import com.tx.webkit.WebChromeClient;
import com.tx.webkit.WebView;
import com.tx.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LoadingBreatheView extends RelativeLayout {
   public static final LoadingBreatheView.Companion Companion = new LoadingBreatheView.Companion((DefaultConstructorMarker)null);
   // Pages on these sites never show the loading icon.
   private final List<String> urls;
   /**
    * True when the last URL passed to showIfNeeded contained one of the urls entries; the page and
    * tab callbacks read it but end a running breathing set in either case.
    */
   private boolean intercept;
   private final ImageView iconView;
   /**
    * The endless breathing set, replaced on each show; the previous one is cancelled only after
    * its listeners are removed.
    */
   private AnimatorSet startAnimatorSet;
   private AnimatorSet endAnimatorSet;
   /**
    * Set while the zoom-out runs and cleared in its end callback, so the breathing set's end
    * listener does not start a second zoom-out on top of a running one.
    */
   private boolean ending;
   /**
    * Kept as fields so onDestroy can remove the same instances the constructor registered.
    */
   private final LoadingBreatheView.TabSwitchListener tabListener;
   private final LoadingBreatheView.ChromeTitleClient chromeClient;
   private final LoadingBreatheView.PageFinishClient pageClient;
   /**
    * Site list shared by every instance; null until the first favourite-list fetch delivers, after
    * which lookups search it directly and never fetch again, even when it is empty.
    */
   private static List<SiteInfo> sharedList;

   public static final List getSharedList() {
      return sharedList;
   }

   /**
    * Static bridges let the nested lambda and listener classes reach the private icon view,
    * showIfNeeded and startEndAnimation.
    */
   public static final ImageView getIconView(LoadingBreatheView view) {
      return view.iconView;
   }

   public static final void showFor(LoadingBreatheView view, String url) {
      view.showIfNeeded(url);
   }

   public static final void setSharedList(List list) {
      sharedList = list;
   }

   public static final void startEndAnimation(LoadingBreatheView view) {
      view.startEndAnimation();
   }

   public final List<String> getMList() {
      return this.urls;
   }

   public final boolean isIntercept() {
      return this.intercept;
   }

   public final void setIntercept(boolean intercept) {
      this.intercept = intercept;
   }

   public final AnimatorSet getStartAnimatorSet() {
      return this.startAnimatorSet;
   }

   public final void setStartAnimatorSet(AnimatorSet startAnimatorSet) {
      this.startAnimatorSet = startAnimatorSet;
   }

   public final AnimatorSet getEndAnimatorSet() {
      return this.endAnimatorSet;
   }

   public final void setEndAnimatorSet(AnimatorSet endAnimatorSet) {
      this.endAnimatorSet = endAnimatorSet;
   }

   public final boolean isEnding() {
      return this.ending;
   }

   public final void setEnding(boolean ending) {
      this.ending = ending;
   }

   /**
    * Loads a null source into the icon view first, then runs a chain that resolves url to a logo
    * URL via FlowLogoLookup and hands the result to IconLoader. The chain runs without a listener
    * because IconLoader itself updates the view.
    */
   private final void setIcon(String url) {
      ImageLoader.shared.load(null).into(this.iconView);
      BaseRequest request = Companion.createChain(Companion)
         .map(new LoadingBreatheView.IconLoader(this));
      StateTracker stateTracker = new StateTracker();
      Context context = this.getContext();
      ((Chain) RequestExtensionsKt.withLifecycle(request, stateTracker.bindContext(context))).runWithoutListener(url);
   }

   /**
    * Matching is by substring anywhere in url, not by prefix, and stops at the first hit. For a
    * URL made of the first entry plus a path, intercept becomes true and nothing else changes:
    * visibility and any running animation are left as they are.
    */
   private final void showIfNeeded(String url) {
      Iterator<String> iterator = this.urls.iterator();

      String matched;
      while(true) {
         if (iterator.hasNext()) {
            String site = iterator.next();
            if (!url.contains(site)) {
               continue;
            }

            matched = site;
            break;
         }

         // Reached only when the iterator is exhausted without a match.
         matched = null;
         break;
      }

      if (matched != null) {
         this.intercept = true;
      } else {
         this.intercept = false;
         this.setVisibility(View.VISIBLE);
         this.setIcon(url);
         this.startBreathAnimation();
      }

   }

   /**
    * Every child animator repeats forever (count -1), so the set never ends on its own; it
    * finishes only when a page or tab callback calls end(), which fires the end listener below. In
    * each 1800 ms cycle BreatheInterpolator drives alpha from 1 toward 0.2 and scale from 1 toward
    * 0.7 and back.
    */
   private final void startBreathAnimation() {
      ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this.iconView, "alpha", new float[]{1.0F, 0.2F});
      alphaAnimator.setInterpolator((TimeInterpolator)(new LoadingBreatheView.BreatheInterpolator()));
      alphaAnimator.setRepeatCount(-1);
      ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this.iconView, "scaleX", new float[]{1.0F, 0.7F});
      scaleXAnim.setInterpolator((TimeInterpolator)(new LoadingBreatheView.BreatheInterpolator()));
      scaleXAnim.setRepeatCount(-1);
      ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this.iconView, "scaleY", new float[]{1.0F, 0.7F});
      scaleYAnim.setInterpolator((TimeInterpolator)(new LoadingBreatheView.BreatheInterpolator()));
      scaleYAnim.setRepeatCount(-1);
      // Removing listeners before cancel matters: cancel() also reports onAnimationEnd, which
      // would otherwise start the zoom-out for the set being replaced.
      AnimatorSet previous = this.startAnimatorSet;
      if (previous != null) {
         previous.removeAllListeners();
         previous.cancel();
      }

      AnimatorSet animatorSet = new AnimatorSet();
      this.startAnimatorSet = animatorSet;
      if (animatorSet != null) {
         AnimatorSet.Builder builder = animatorSet.play((Animator)alphaAnimator);
         if (builder != null) {
            AnimatorSet.Builder withScaleX = builder.with((Animator)scaleXAnim);
            if (withScaleX != null) {
               withScaleX.with((Animator)scaleYAnim);
            }
         }
      }

      AnimatorSet current = this.startAnimatorSet;
      if (current != null) {
         // On an AnimatorSet this duration applies to each child, so one breathing cycle lasts
         // 1800 ms.
         current.setDuration(1800L);
      }

      current = this.startAnimatorSet;
      if (current != null) {
         current.start();
      }

      // Attaching the listener after start() is enough because the end event only comes later from
      // end(). The zoom-out is skipped while ending is already true.
      current = this.startAnimatorSet;
      if (current != null) {
         current.addListener((Animator.AnimatorListener)(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
               if (!LoadingBreatheView.this.isEnding()) {
                  LoadingBreatheView.startEndAnimation(LoadingBreatheView.this);
               }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
         }));
      }

   }

   /**
    * One-shot exit: alpha falls from 0.8 to 0 while scale grows from 0.8 to 2.5, all accelerating
    * over 400 ms, so the icon rushes outward and fades. Its first frame jumps to 0.8 whatever
    * values the breathing set left behind.
    */
   private final void startEndAnimation() {
      this.ending = true;
      ObjectAnimator zoomInScaleX = ObjectAnimator.ofFloat(this.iconView, "scaleX", new float[]{0.8F, 2.5F});
      zoomInScaleX.setInterpolator((TimeInterpolator)(new AccelerateInterpolator()));
      zoomInScaleX.setRepeatCount(0);
      ObjectAnimator zoomInScaleY = ObjectAnimator.ofFloat(this.iconView, "scaleY", new float[]{0.8F, 2.5F});
      zoomInScaleY.setInterpolator((TimeInterpolator)(new AccelerateInterpolator()));
      zoomInScaleY.setRepeatCount(0);
      ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(this.iconView, "alpha", new float[]{0.8F, 0.0F});
      alphaAnim.setInterpolator((TimeInterpolator)(new AccelerateInterpolator()));
      alphaAnim.setRepeatCount(0);
      AnimatorSet animatorSet = new AnimatorSet();
      this.endAnimatorSet = animatorSet;
      if (animatorSet != null) {
         AnimatorSet.Builder builder = animatorSet.play((Animator)alphaAnim);
         if (builder != null) {
            AnimatorSet.Builder withScaleX = builder.with((Animator)zoomInScaleX);
            if (withScaleX != null) {
               withScaleX.with((Animator)zoomInScaleY);
            }
         }
      }

      AnimatorSet current = this.endAnimatorSet;
      if (current != null) {
         current.setDuration(400L);
      }

      current = this.endAnimatorSet;
      if (current != null) {
         current.start();
      }

      // The end callback clears ending and hides the view; after construction this is the only
      // place in the class that sets GONE.
      current = this.endAnimatorSet;
      if (current != null) {
         current.addListener((Animator.AnimatorListener)(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
               LoadingBreatheView.this.setEnding(false);
               LoadingBreatheView.this.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
         }));
      }

   }

   /**
    * Unregisters the callbacks added in the constructor, then finishes both sets. Ending the
    * breathing set can run its end listener and start a fresh zoom-out that replaces
    * endAnimatorSet, so that field is read only afterwards and the new set is finished too, which
    * leaves the view GONE.
    */
   public final void onDestroy() {
      TabController.INSTANCE.removeWebViewClient((WebViewClient)this.pageClient);
      TabController.INSTANCE.removeWebChromeClient((WebChromeClient)this.chromeClient);
      TabController.INSTANCE.removeTabListener((TabListener)this.tabListener);
      AnimatorSet animatorSet = this.startAnimatorSet;
      if (animatorSet != null) {
         animatorSet.end();
      }

      animatorSet = this.endAnimatorSet;
      if (animatorSet != null) {
         animatorSet.end();
      }

   }

   /**
    * Each instance registers its callbacks with the TabController singleton here and must be
    * paired with a call to onDestroy to remove them. If the current tab is already loading, the
    * view shows at once; a missing tab or URL becomes an empty string so showIfNeeded always gets
    * a non-null value.
    */
   public LoadingBreatheView(Context context) {
      super(context);
      // Fixed-size list from Arrays.asList; entries are matched as substrings in showIfNeeded.
      this.urls = java.util.Arrays.asList(new String[]{"https://www.instagram.com", "https://mobile.twitter.com"});
      this.iconView = new ImageView(this.getContext());
      this.tabListener = new LoadingBreatheView.TabSwitchListener(this);
      this.chromeClient = new LoadingBreatheView.ChromeTitleClient(this);
      this.pageClient = new LoadingBreatheView.PageFinishClient(this);
      TabController.INSTANCE.addWebViewClient((WebViewClient)this.pageClient);
      TabController.INSTANCE.addWebChromeClient((WebChromeClient)this.chromeClient);
      TabController.INSTANCE.addTabListener((TabListener)this.tabListener);
      this.setVisibility(View.GONE);
      ImageView icon = this.iconView;
      // The icon is a 56 dp square, centred in the parent.
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.height = DisplayUtils.dpToPx(icon.getContext(), 56.0F);
      params.width = DisplayUtils.dpToPx(icon.getContext(), 56.0F);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      icon.setLayoutParams(params);
      this.addView(this.iconView);
      // isLoading is read into a nullable Boolean so that a missing tab counts as not loading.
      BrowserTab currentTab = TabController.INSTANCE.getCurrentTab();
      Boolean loading;
      if (currentTab != null) {
         loading = currentTab.isLoading();
      } else {
         loading = null;
      }

      if (Boolean.TRUE.equals(loading)) {
         BrowserTab tab = TabController.INSTANCE.getCurrentTab();
         String url;
         if (tab == null || (url = tab.getUrl()) == null) {
            url = "";
         }

         this.showIfNeeded(url);
      }

   }

   /**
    * Same setup as the single-argument constructor, for the signature that layout inflation uses.
    */
   public LoadingBreatheView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.urls = java.util.Arrays.asList(new String[]{"https://www.instagram.com", "https://mobile.twitter.com"});
      this.iconView = new ImageView(this.getContext());
      this.tabListener = new LoadingBreatheView.TabSwitchListener(this);
      this.chromeClient = new LoadingBreatheView.ChromeTitleClient(this);
      this.pageClient = new LoadingBreatheView.PageFinishClient(this);
      TabController.INSTANCE.addWebViewClient((WebViewClient)this.pageClient);
      TabController.INSTANCE.addWebChromeClient((WebChromeClient)this.chromeClient);
      TabController.INSTANCE.addTabListener((TabListener)this.tabListener);
      this.setVisibility(View.GONE);
      ImageView icon = this.iconView;
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.height = DisplayUtils.dpToPx(icon.getContext(), 56.0F);
      params.width = DisplayUtils.dpToPx(icon.getContext(), 56.0F);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      icon.setLayoutParams(params);
      this.addView(this.iconView);
      BrowserTab currentTab = TabController.INSTANCE.getCurrentTab();
      Boolean loading;
      if (currentTab != null) {
         loading = currentTab.isLoading();
      } else {
         loading = null;
      }

      if (Boolean.TRUE.equals(loading)) {
         BrowserTab tab = TabController.INSTANCE.getCurrentTab();
         String url;
         if (tab == null || (url = tab.getUrl()) == null) {
            url = "";
         }

         this.showIfNeeded(url);
      }

   }

   // Sine pulse over the first third of the cycle, squared sine pulse over the rest.
   public static final class BreatheInterpolator implements TimeInterpolator {
      @Override
      public float getInterpolation(float x) {
         // f = 6x, so the first branch covers x in [0, 1/3) (f below 2) and the second x in [1/3,
         // 1) (f from 2 up to 6); x = 1 falls through to 0. Worked values: x = 0 gives about
         // 0.0025, x = 1/6 gives 0.5, x just under 1/3 about 0.998, x = 1/3 about 0.96, x = 2/3
         // about 0.16, x near 1 about 0. The animators map fraction 1 to alpha 0.2 and scale 0.7,
         // so the icon dims and shrinks quickly, then slowly recovers.
         float f = x * (float)6;
         if (f >= 0.0F && f < (1.0F - (1.0F - 0.33333334F)) * (float)6) {
            float width = (float)6 * 0.33333334F;
            return (float)(Math.sin(2.95D / (double)width * (double)(f - width / 2.0F - 0.0F)) * 0.5D + 0.5D);
         } else {
            float rest = 1.0F - 0.33333334F;
            // The phase offset is (3 - 1/3) * 6 / 2 = 8, so the sine argument is 2.95/4 times (f -
            // 8): -4.425 at f = 2 and -1.475 at f = 6, and squaring keeps the result within 0 to
            // 1.
            return f >= (1.0F - rest) * (float)6 && f < (float)6 ? (float)Math.pow(Math.sin(2.95D / (double)(rest * (float)6) * (double)(f - (3.0F - 0.33333334F) * (float)6 / 2.0F - 0.0F)) * 0.5D + 0.5D, 2.0D) : 0.0F;
         }
      }
   }

   public static final class Companion {
      /**
       * Each call builds a fresh chain whose first step is FlowLogoLookup; setIcon appends
       * IconLoader to it for every request.
       */
      private final Chain<String, String> buildChain() {
         return Chain.Companion.create(LoadingBreatheView.FlowLogoLookup.INSTANCE);
      }

      public static final Chain createChain(LoadingBreatheView.Companion companion) {
         return companion.buildChain();
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   // Resolves the logo URL of a page from the cached grid sites, loading them first if needed.
   static final class FlowLogoLookup extends Lambda implements Function2 {
      public static final LoadingBreatheView.FlowLogoLookup INSTANCE = new LoadingBreatheView.FlowLogoLookup();

      /**
       * With a cached list it returns the logo URL of the first site whose url is a substring of
       * requestUrl, or null if none match. Without a cache it returns null at once and instead
       * attaches to flow a follow-up that fetches the favourite list, caches it through
       * SharedListSetter and searches it with LogoUrlFinder.
       */
      public final String lookup(ChainHandle<String> flow, String requestUrl) {
         List sites = LoadingBreatheView.getSharedList();
         if (sites != null) {
            Iterator iterator = sites.iterator();
            // index counts skipped sites and ends at the match position or -1. For sites [a, b]
            // and a requestUrl containing only b, it ends at 1; when both match, the earlier entry
            // wins.
            int index = 0;
            while(true) {
               if (iterator.hasNext()) {
                  SiteInfo site = (SiteInfo)iterator.next();
                  if (!requestUrl.contains(site.getUrl())) {
                     index++;
                     continue;
                  }
               } else {
                  index = -1;
               }

               return index >= 0 ? ((SiteInfo)sites.get(index)).getLoadLogoUrl() : null;
            }
         }

         flow.then(GridSiteManager.instance.getFavoriteListFlow().map((Function1)LoadingBreatheView.SharedListSetter.INSTANCE)
            .map(new LoadingBreatheView.LogoUrlFinder(requestUrl)));
         return null;
      }

      @Override
      public Object invoke(Object flow, Object requestUrl) {
         return this.lookup((ChainHandle)flow, (String)requestUrl);
      }

      FlowLogoLookup() {
         super(2);
      }
   }

   static final class LogoUrlFinder extends Lambda implements Function1 {
      final String requestUrl;

      /**
       * Same first-match search as the cached path of FlowLogoLookup, run on the freshly fetched
       * list; data is non-null here because SharedListSetter runs first and replaces null with an
       * empty list.
       */
      public final String find(List<SiteInfo> data) {
         Iterator<SiteInfo> iterator = data.iterator();
         int index = 0;
         while(true) {
            if (iterator.hasNext()) {
               SiteInfo site = iterator.next();
               if (!this.requestUrl.contains(site.getUrl())) {
                  index++;
                  continue;
               }
            } else {
               index = -1;
            }

            return index >= 0 ? data.get(index).getLoadLogoUrl() : null;
         }
      }

      @Override
      public Object invoke(Object data) {
         return this.find((List)data);
      }

      LogoUrlFinder(String requestUrl) {
         super(1);
         this.requestUrl = requestUrl;
      }
   }

   static final class SharedListSetter extends Lambda implements Function1 {
      public static final LoadingBreatheView.SharedListSetter INSTANCE = new LoadingBreatheView.SharedListSetter();

      /**
       * A null fetch result is cached as an empty list, so sharedList becomes non-null and later
       * lookups stop fetching; with an empty list every lookup returns null.
       */
      public final List<SiteInfo> setList(List<SiteInfo> list) {
         if (list == null) {
            list = new ArrayList<>();
         }

         LoadingBreatheView.setSharedList(list);
         return list;
      }

      @Override
      public Object invoke(Object list) {
         return this.setList((List)list);
      }

      SharedListSetter() {
         super(1);
      }
   }

   static final class IconLoader extends Lambda implements Function1 {
      final LoadingBreatheView loadingView;

      /**
       * Receives the logo URL produced by the lookup step. Null or empty shows the default
       * drawable directly; otherwise the same drawable is passed as the placeholder and the loaded
       * bitmap goes through IconDrawableMapper.
       */
      public final void bind(String url) {
         CharSequence text = url;
         boolean isEmpty;
         if (text != null && text.length() != 0) {
            isEmpty = false;
         } else {
            isEmpty = true;
         }

         if (!isEmpty) {
            ImageLoader.shared.load(url).setPlaceholder(free.speedvpn.video.downloader.R.drawable.abc_load_default)
               .setDrawableTransform(new LoadingBreatheView.IconDrawableMapper(this)).into(LoadingBreatheView.getIconView(this.loadingView));
         } else {
            LoadingBreatheView.getIconView(this.loadingView).setImageResource(free.speedvpn.video.downloader.R.drawable.abc_load_default);
         }
      }

      @Override
      public Object invoke(Object url) {
         this.bind((String)url);
         return Unit.INSTANCE;
      }

      IconLoader(LoadingBreatheView loadingView) {
         super(1);
         this.loadingView = loadingView;
      }
   }

   static final class IconDrawableMapper extends Lambda implements Function1 {
      final LoadingBreatheView.IconLoader binder;

      /**
       * Rounds the loaded bitmap with a 6 dp corner radius, converted to pixels for the view's
       * context.
       */
      public final Drawable toDrawable(Bitmap bitmap) {
         Context context = this.binder.loadingView.getContext();
         Resources resources = context.getResources();
         RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(resources, bitmap);
         drawable.setCornerRadius(DisplayUtils.dpToPx(this.binder.loadingView.getContext(), 6.0F));
         return (Drawable)drawable;
      }

      @Override
      public Object invoke(Object bitmap) {
         return this.toDrawable((Bitmap)bitmap);
      }

      IconDrawableMapper(LoadingBreatheView.IconLoader binder) {
         super(1);
         this.binder = binder;
      }
   }

   public static final class PageFinishClient extends WebViewClient {
      final LoadingBreatheView owner;

      /**
       * The intercept check only decides which branch runs; both end the breathing set if it is
       * running, which fires its end listener and starts the zoom-out. When nothing is running,
       * for example after an intercepted page that never started breathing, nothing happens.
       */
      @Override
      public void onPageFinished(WebView view, String url) {
         if (!this.owner.isIntercept()) {
            AnimatorSet startSet = this.owner.getStartAnimatorSet();
            if (startSet != null && startSet.isRunning()) {
               startSet = this.owner.getStartAnimatorSet();
               if (startSet != null) {
                  startSet.end();
               }

               return;
            }
         }

         AnimatorSet runningSet = this.owner.getStartAnimatorSet();
         if (runningSet != null && runningSet.isRunning()) {
            runningSet = this.owner.getStartAnimatorSet();
            if (runningSet != null) {
               runningSet.end();
            }
         }

      }

      PageFinishClient(LoadingBreatheView owner) {
         this.owner = owner;
      }
   }

   public static final class ChromeTitleClient extends WebChromeClient {
      final LoadingBreatheView owner;

      /**
       * Receiving a title finishes the pulse with the same logic as onPageFinished, so whichever
       * callback arrives first starts the zoom-out and the later one finds the set no longer
       * running.
       */
      @Override
      public void onReceivedTitle(WebView view, String title) {
         if (!this.owner.isIntercept()) {
            AnimatorSet startSet = this.owner.getStartAnimatorSet();
            if (startSet != null && startSet.isRunning()) {
               startSet = this.owner.getStartAnimatorSet();
               if (startSet != null) {
                  startSet.end();
               }

               return;
            }
         }

         AnimatorSet runningSet = this.owner.getStartAnimatorSet();
         if (runningSet != null && runningSet.isRunning()) {
            runningSet = this.owner.getStartAnimatorSet();
            if (runningSet != null) {
               runningSet.end();
            }
         }

      }

      ChromeTitleClient(LoadingBreatheView owner) {
         this.owner = owner;
      }
   }

   public static final class TabSwitchListener extends NoOpTabListener {
      final LoadingBreatheView owner;

      @Override
      public void onTabSwitched(BrowserTab tab, TabNode curNode, boolean oldTabAutoDestroy) {
         if (TabController.INSTANCE.isCurrentTab(tab)) {
            String url = tab.getUrl();
            // startsWith rules out the new-tab URL and anything that extends it.
            if (!url.startsWith(BrowserNavigator.INSTANCE.getNewTabUrl()) && tab.isLoading()) {
               LoadingBreatheView.showFor(this.owner, tab.getUrl());
               return;
            }
         }

         if (!this.owner.isIntercept()) {
            AnimatorSet startSet = this.owner.getStartAnimatorSet();
            if (startSet != null && startSet.isRunning()) {
               startSet = this.owner.getStartAnimatorSet();
               if (startSet != null) {
                  startSet.end();
               }

               return;
            }
         }

         AnimatorSet runningSet = this.owner.getStartAnimatorSet();
         if (runningSet != null && runningSet.isRunning()) {
            runningSet = this.owner.getStartAnimatorSet();
            if (runningSet != null) {
               runningSet.end();
            }
         }

      }

      @Override
      public void onTabReset(BrowserTab tab) {
         if (!this.owner.isIntercept()) {
            AnimatorSet startSet = this.owner.getStartAnimatorSet();
            if (startSet != null && startSet.isRunning()) {
               startSet = this.owner.getStartAnimatorSet();
               if (startSet != null) {
                  startSet.end();
               }

               return;
            }
         }

         AnimatorSet runningSet = this.owner.getStartAnimatorSet();
         if (runningSet != null && runningSet.isRunning()) {
            runningSet = this.owner.getStartAnimatorSet();
            if (runningSet != null) {
               runningSet.end();
            }
         }

      }

      TabSwitchListener(LoadingBreatheView owner) {
         this.owner = owner;
      }
   }
}
