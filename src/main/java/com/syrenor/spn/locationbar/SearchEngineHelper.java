/*
 * Turns search words into a results URL for a chosen engine, recognises such URLs and pulls the
 * engine and words back out, and shows a popup for choosing the engine. Each SearchEngine
 * singleton pairs an id, a report name, an icon and a label with a SearchEngineSpec that holds the
 * URL pattern, the host and the query parameter. Companion.getById maps stored and clicked ids
 * back to engines. The picker hands clicks to EngineSwitchListener, which writes the choice to
 * AppPreferences. getCurrentEngine and the default form of buildSearchUrl read that same
 * preference. The popup is closed by a lifecycle tracker and untracked when it is dismissed.
 */
package com.syrenor.spn.locationbar;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;

import com.syrenor.util.DisplayUtils;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.ui.ItemPopupMenu;
import com.syrenor.spn.ui.OnMenuItemClickListener;
import com.sysatro.lifecycle.LifecycleTracker;
import com.sysatro.lifecycle.StateTracker;

import free.speedvpn.video.downloader.R;

import java.net.URLEncoder;
import java.util.Arrays;

public final class SearchEngineHelper {
   public static final SearchEngineHelper INSTANCE;

   static {
      INSTANCE = new SearchEngineHelper();
   }

   private SearchEngineHelper() {
   }

   /**
    * Reads the same preference that EngineSwitchListener writes, so the result reflects the latest
    * picker choice.
    */
   public final SearchEngine getCurrentEngine() {
      return AppPreferences.INSTANCE.getSearchEngineType();
   }

   /**
    * Default-argument bridge. Bit 2 of mask means the caller left out type, so the stored engine
    * is used; word is always passed through. Example: mask 2 with a null type gives the preference
    * engine, and mask 0 keeps the given type.
    */
   public static String buildSearchUrl$default(SearchEngineHelper helper, String word, SearchEngine type, int mask, Object marker) {
      if ((mask & 2) != 0) {
         type = AppPreferences.INSTANCE.getSearchEngineType();
      }

      return helper.buildSearchUrl(word, type);
   }

   public final String buildSearchUrl(String word, SearchEngine type) {
      Intrinsics.checkParameterIsNotNull(word, "word");
      Intrinsics.checkParameterIsNotNull(type, "type");
      // Cut the Bing China page title suffix off the search words
      if (StringsKt.contains(word, "- 国内版 Bing", false)) {
         int suffixIndex = StringsKt.indexOf(word, "- 国内版 Bing", 0, false);
         // A suffix found at index 0 is left in place, so the words never shrink to an empty
         // string here. For "abc - 国内版 Bing" the index is 4 and the words become "abc " with a
         // trailing space.
         if (suffixIndex > 0) {
            word = word.substring(0, suffixIndex);
            Intrinsics.checkExpressionValueIsNotNull(word, "(this as java.lang.Strin…ing(startIndex, endIndex)");
         }
      }

      // Encoding before formatting keeps spaces, '&', '=' and '?' in the words from breaking the
      // URL structure. Spaces become '+' and reserved characters become %XX escapes.
      word = URLEncoder.encode(word);
      Intrinsics.checkExpressionValueIsNotNull(word, "URLEncoder.encode(keyWords)");
      String format = type.getSpec().getUrlFormat();
      Object[] args;
      // Only the 360 pattern has a second placeholder (%2$s), filled here with the fixed value
      // "Sgreen_1". All other patterns take the encoded words alone. The check is by identity
      // against the singleton.
      if (Intrinsics.areEqual(type, SearchEngine.Engine360.INSTANCE)) {
         StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
         args = new Object[]{word, "Sgreen_1"};
         word = String.format(format, Arrays.copyOf(args, args.length));
         Intrinsics.checkExpressionValueIsNotNull(word, "java.lang.String.format(format, *args)");
      } else {
         StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
         args = new Object[]{word};
         word = String.format(format, Arrays.copyOf(args, args.length));
         Intrinsics.checkExpressionValueIsNotNull(word, "java.lang.String.format(format, *args)");
      }

      return word;
   }

   public final SearchQuery parseSearchUrl(String url) {
      Intrinsics.checkParameterIsNotNull(url, "url");

      // Any exception from parsing or lookup is swallowed, and the method falls through to return
      // null.
      try {
         Uri uri = Uri.parse(url);
         Intrinsics.checkExpressionValueIsNotNull(uri, "uri");
         String host = uri.getHost();

         // The words count as empty unless the parameter is present and has at least one
         // character.
         boolean emptyByDefault = true;

         // Ids 1 to 12 are probed. Ids 6 and 8 have no engine and resolve to DuckDuckGo, so
         // DuckDuckGo's host is checked more than once. YouTube (10) and Twitter (11) are
         // included.
         int id = 1;
         while(id <= 12) {
            SearchEngine engine = SearchEngine.Companion.getById(id);
            // A URL without a host gives a null host, which matches no spec host, so the loop runs
            // out and null is returned.
            if (Intrinsics.areEqual(engine.getSpec().getHost(), host)) {
               String query = uri.getQueryParameter(engine.getSpec().getQueryParam());
               boolean isEmpty = emptyByDefault;
               if (query != null) {
                  isEmpty = emptyByDefault;
                  if (query.length() != 0) {
                     isEmpty = false;
                  }
               }

               // The method returns on the first host match even when the words are empty, and
               // stops probing. This loses nothing because every spec host is distinct.
               return !isEmpty ? new SearchQuery(engine, query) : null;
            }

            ++id;
         }
      } catch (Exception e) {
      }

      return null;
   }

   /**
    * Builds a 200dp-wide popup listing seven engines in a fixed order. 360, Baidu and Shenma are
    * not offered. Each item's id is the engine id, so getById can turn a click back into an
    * engine.
    */
   public final void showEnginePicker(Context context, View relativeView) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Intrinsics.checkParameterIsNotNull(relativeView, "relativeView");
      final ItemPopupMenu menu = new ItemPopupMenu(context, DisplayUtils.dpToPx(context, 200.0F));
      menu.addItemWithIcon(SearchEngine.DuckDuckGo.INSTANCE.getNameResId(), SearchEngine.DuckDuckGo.INSTANCE.getId(), SearchEngine.DuckDuckGo.INSTANCE.getIconResId());
      menu.addItemWithIcon(SearchEngine.Google.INSTANCE.getNameResId(), SearchEngine.Google.INSTANCE.getId(), SearchEngine.Google.INSTANCE.getIconResId());
      menu.addItemWithIcon(SearchEngine.Yahoo.INSTANCE.getNameResId(), SearchEngine.Yahoo.INSTANCE.getId(), SearchEngine.Yahoo.INSTANCE.getIconResId());
      menu.addItemWithIcon(SearchEngine.Bing.INSTANCE.getNameResId(), SearchEngine.Bing.INSTANCE.getId(), SearchEngine.Bing.INSTANCE.getIconResId());
      menu.addItemWithIcon(SearchEngine.Wikipedia.INSTANCE.getNameResId(), SearchEngine.Wikipedia.INSTANCE.getId(), SearchEngine.Wikipedia.INSTANCE.getIconResId());
      menu.addItemWithIcon(SearchEngine.YouTube.INSTANCE.getNameResId(), SearchEngine.YouTube.INSTANCE.getId(), SearchEngine.YouTube.INSTANCE.getIconResId());
      menu.addItemWithIcon(SearchEngine.Twitter.INSTANCE.getNameResId(), SearchEngine.Twitter.INSTANCE.getId(), SearchEngine.Twitter.INSTANCE.getIconResId());
      // The shared listener stores the clicked engine and reports the switch.
      menu.setOnMenuItemClickListener((OnMenuItemClickListener)EngineSwitchListener.INSTANCE);
      // The anchor's position in its window places the popup 5dp to the left of and 4dp below the
      // anchor's top-left corner.
      int[] location = new int[2];
      relativeView.getLocationInWindow(location);
      // The tracker is bound to the anchor view and its context, and the view's detach event is
      // passed to resumeOnAlso. The callback below reacts to the phases it reports.
      final StateTracker tracker = (new StateTracker()).bindContext(relativeView.getContext())
                                             .bindView(relativeView)
                                             .resumeOnAlso((StateTracker.EventMask)StateTracker.ViewEvent.DetachEvent.INSTANCE);
      tracker.setPhaseCallback(new Function3() {
         // Untyped Function3 entry point. It casts its arguments to the typed overload and returns
         // Unit.
         public Object invoke(Object mask, Object oldState, Object newState) {
            this.invoke((StateTracker.EventMask)mask, (StateTracker.Phase)oldState, (StateTracker.Phase)newState);
            return Unit.INSTANCE;
         }

         public final void invoke(StateTracker.EventMask mask, StateTracker.Phase oldState, StateTracker.Phase newState) {
            Intrinsics.checkParameterIsNotNull(mask, "<anonymous parameter 0>");
            Intrinsics.checkParameterIsNotNull(oldState, "<anonymous parameter 1>");
            Intrinsics.checkParameterIsNotNull(newState, "newState");
            // Only a change into RESUMED closes the menu; every other phase change is ignored.
            if (Intrinsics.areEqual((Object)newState, (Object)StateTracker.Phase.ResumedPhase.RESUMED)) {
               menu.dismiss();
            }

         }
      });
      // The tracker is registered before the menu is shown and is removed again in the dismiss
      // listener, so it is only tracked while the menu is open.
      LifecycleTracker.INSTANCE.track(tracker);
      menu.setOnDismissListener((PopupWindow.OnDismissListener)(new PopupWindow.OnDismissListener() {
         public final void onDismiss() {
            LifecycleTracker.INSTANCE.untrack(tracker);
         }
      }));
      menu.showAtWithoutBottomBar(location[0] - DisplayUtils.dpToPx(context, 5.0F), location[1] + DisplayUtils.dpToPx(context, 4.0F));
   }

   /**
    * Base type for the engine singletons. id is the lookup key and the menu item id, name is the
    * string sent in analytics reports, the two resource ids feed the picker, and spec drives URL
    * building and parsing. equals is not overridden, so comparisons between engines are by
    * identity.
    */
   public abstract static class SearchEngine {
      public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
      private final int iconResId;
      private final int id;
      private final String name;
      private final int nameResId;
      private final SearchEngineSpec spec;

      private SearchEngine(int id, String name, int iconResId, int nameResId, SearchEngineSpec spec) {
         this.id = id;
         this.name = name;
         this.iconResId = iconResId;
         this.nameResId = nameResId;
         this.spec = spec;
      }

      /**
       * Public overload taking an unused marker. The nested singletons call it to reach the
       * private constructor.
       */
      public SearchEngine(int id, String name, int iconResId, int nameResId, SearchEngineSpec spec, DefaultConstructorMarker marker) {
         this(id, name, iconResId, nameResId, spec);
      }

      public final SearchEngineSpec getSpec() {
         return this.spec;
      }

      public final int getIconResId() {
         return this.iconResId;
      }

      public final int getId() {
         return this.id;
      }

      public final String getName() {
         return this.name;
      }

      public final int getNameResId() {
         return this.nameResId;
      }

      /**
       * Id 2, with a spec that uses the "word" query parameter.
       */
      public static final class Baidu extends SearchEngine {
         public static final Baidu INSTANCE = new Baidu();

         private Baidu() {
            super(2, "baidu", R.drawable.abc_search_baidu, R.string.select_baidu_txt, (SearchEngineSpec)SearchEngineSpec.SpecBaidu.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      public static final class Bing extends SearchEngine {
         public static final Bing INSTANCE = new Bing();

         private Bing() {
            super(4, "bing", R.drawable.abc_search_bing, R.string.select_bing_txt, (SearchEngineSpec)SearchEngineSpec.SpecBing.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      public static final class Companion {
         private Companion() {
         }

         public Companion(DefaultConstructorMarker marker) {
            this();
         }

         // Unknown ids fall back to DuckDuckGo
         public final SearchEngine getById(int id) {
            Object engine;
            // Ids are compared one branch at a time. For example, 9 reaches Wikipedia, while 0 or
            // 6 pass every branch and end at DuckDuckGo.
            if (id == SearchEngine.Engine360.INSTANCE.getId()) {
               engine = SearchEngine.Engine360.INSTANCE;
            } else if (id == SearchEngine.Baidu.INSTANCE.getId()) {
               engine = SearchEngine.Baidu.INSTANCE;
            } else if (id == SearchEngine.Google.INSTANCE.getId()) {
               engine = SearchEngine.Google.INSTANCE;
            } else if (id == SearchEngine.Bing.INSTANCE.getId()) {
               engine = SearchEngine.Bing.INSTANCE;
            } else if (id == SearchEngine.Shenma.INSTANCE.getId()) {
               engine = SearchEngine.Shenma.INSTANCE;
            } else if (id == SearchEngine.Yahoo.INSTANCE.getId()) {
               engine = SearchEngine.Yahoo.INSTANCE;
            } else if (id == SearchEngine.Wikipedia.INSTANCE.getId()) {
               engine = SearchEngine.Wikipedia.INSTANCE;
            } else if (id == SearchEngine.YouTube.INSTANCE.getId()) {
               engine = SearchEngine.YouTube.INSTANCE;
            } else if (id == SearchEngine.Twitter.INSTANCE.getId()) {
               engine = SearchEngine.Twitter.INSTANCE;
            } else if (id == SearchEngine.DuckDuckGo.INSTANCE.getId()) {
               engine = SearchEngine.DuckDuckGo.INSTANCE;
            } else {
               engine = SearchEngine.DuckDuckGo.INSTANCE;
            }

            return (SearchEngine)engine;
         }
      }

      /**
       * Id 12, the highest id, and also the result for any id that getById does not know.
       */
      public static final class DuckDuckGo extends SearchEngine {
         public static final DuckDuckGo INSTANCE = new DuckDuckGo();

         private DuckDuckGo() {
            super(12, "duckduckgo", R.drawable.abc_search_switch_duckduckgo, R.string.select_duckduckgo_txt, (SearchEngineSpec)SearchEngineSpec.SpecDuckDuckGo.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      /**
       * Id 1. This is the one engine that buildSearchUrl special-cases, because its pattern has
       * two placeholders.
       */
      public static final class Engine360 extends SearchEngine {
         public static final Engine360 INSTANCE = new Engine360();

         private Engine360() {
            super(1, "360", R.drawable.abc_search_so, R.string.select_360so_txt, (SearchEngineSpec)SearchEngineSpec.Spec360.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      public static final class Google extends SearchEngine {
         public static final Google INSTANCE = new Google();

         private Google() {
            super(3, "google", R.drawable.abc_search_google, R.string.select_google_txt, (SearchEngineSpec)SearchEngineSpec.SpecGoogle.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      /**
       * Id 5. It is reachable by id but is not listed in the picker.
       */
      public static final class Shenma extends SearchEngine {
         public static final Shenma INSTANCE = new Shenma();

         private Shenma() {
            super(5, "shenma", R.drawable.abc_search_sm, R.string.select_shenma_txt, (SearchEngineSpec)SearchEngineSpec.SpecShenma.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      public static final class Twitter extends SearchEngine {
         public static final Twitter INSTANCE = new Twitter();

         private Twitter() {
            super(11, "twitter", R.drawable.abc_search_twitter, R.string.select_twitter_txt, (SearchEngineSpec)SearchEngineSpec.SpecTwitter.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      public static final class Wikipedia extends SearchEngine {
         public static final Wikipedia INSTANCE = new Wikipedia();

         private Wikipedia() {
            // Reported as "wiki", not "wikipedia". Its spec points at the zh host and uses the
            // "search" parameter.
            super(9, "wiki", R.drawable.abc_search_wiki, R.string.select_wiki_txt, (SearchEngineSpec)SearchEngineSpec.SpecWikipedia.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      public static final class Yahoo extends SearchEngine {
         public static final Yahoo INSTANCE = new Yahoo();

         private Yahoo() {
            super(7, "yahoo", R.drawable.abc_search_yahoo, R.string.select_yahoo_txt, (SearchEngineSpec)SearchEngineSpec.SpecYahoo.INSTANCE, (DefaultConstructorMarker)null);
         }
      }

      public static final class YouTube extends SearchEngine {
         public static final YouTube INSTANCE = new YouTube();

         private YouTube() {
            super(10, "youtube", R.drawable.abc_search_youtube, R.string.select_youtube_txt, (SearchEngineSpec)SearchEngineSpec.SpecYouTube.INSTANCE, (DefaultConstructorMarker)null);
         }
      }
   }

   /**
    * A URL pattern with positional placeholders (%1$s for the encoded words) together with the
    * host and query parameter that parseSearchUrl uses to recognise result pages. Each nested
    * singleton supplies one fixed triple.
    */
   public abstract static class SearchEngineSpec {
      private final String host;
      private final String queryParam;
      private final String urlFormat;

      private SearchEngineSpec(String urlFormat, String host, String queryParam) {
         this.urlFormat = urlFormat;
         this.host = host;
         this.queryParam = queryParam;
      }

      public SearchEngineSpec(String urlFormat, String host, String queryParam, DefaultConstructorMarker marker) {
         this(urlFormat, host, queryParam);
      }

      public final String getUrlFormat() {
         return this.urlFormat;
      }

      public final String getQueryParam() {
         return this.queryParam;
      }

      public final String getHost() {
         return this.host;
      }

      public static final class Spec360 extends SearchEngineSpec {
         public static final Spec360 INSTANCE = new Spec360();

         private Spec360() {
            // The second placeholder, srcg, is always filled with "Sgreen_1" by buildSearchUrl.
            super("https://m.so.com/s?q=%1$s&srcg=%2$s", "m.so.com", "q", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecBaidu extends SearchEngineSpec {
         public static final SpecBaidu INSTANCE = new SpecBaidu();

         private SpecBaidu() {
            super("https://m.baidu.com/s?word=%1$s", "m.baidu.com", "word", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecBing extends SearchEngineSpec {
         public static final SpecBing INSTANCE = new SpecBing();

         private SpecBing() {
            // The host is cn.bing.com, the same site whose title suffix buildSearchUrl strips from
            // the words.
            super("https://cn.bing.com/search?q=%1$s", "cn.bing.com", "q", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecDuckDuckGo extends SearchEngineSpec {
         public static final SpecDuckDuckGo INSTANCE = new SpecDuckDuckGo();

         private SpecDuckDuckGo() {
            super("https://duckduckgo.com/?q=%1$s", "duckduckgo.com", "q", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecGoogle extends SearchEngineSpec {
         public static final SpecGoogle INSTANCE = new SpecGoogle();

         private SpecGoogle() {
            super("https://www.google.com/search?q=%1$s", "www.google.com", "q", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecShenma extends SearchEngineSpec {
         public static final SpecShenma INSTANCE = new SpecShenma();

         private SpecShenma() {
            super("https://m.sm.cn/s?q=%1$s", "m.sm.cn", "q", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecTwitter extends SearchEngineSpec {
         public static final SpecTwitter INSTANCE = new SpecTwitter();

         private SpecTwitter() {
            // Parsing recognises only the mobile.twitter.com host, not other Twitter hosts.
            super("https://mobile.twitter.com/search?q=%1$s", "mobile.twitter.com", "q", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecWikipedia extends SearchEngineSpec {
         public static final SpecWikipedia INSTANCE = new SpecWikipedia();

         private SpecWikipedia() {
            super("https://zh.wikipedia.org/w/index.php?search=%1$s", "zh.wikipedia.org", "search", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecYahoo extends SearchEngineSpec {
         public static final SpecYahoo INSTANCE = new SpecYahoo();

         private SpecYahoo() {
            // Yahoo reads its words from "p" rather than "q", so parsing has to use each spec's
            // own parameter name.
            super("https://search.yahoo.com/search?p=%1$s", "search.yahoo.com", "p", (DefaultConstructorMarker)null);
         }
      }

      public static final class SpecYouTube extends SearchEngineSpec {
         public static final SpecYouTube INSTANCE = new SpecYouTube();

         private SpecYouTube() {
            // YouTube uses "search_query" as its parameter name for both building and parsing.
            super("https://www.youtube.com/results?search_query=%1$s", "www.youtube.com", "search_query", (DefaultConstructorMarker)null);
         }
      }
   }

   /**
    * Engine-and-words pair returned by parseSearchUrl. The constructor rejects null for either
    * field.
    */
   public static final class SearchQuery {
      private final SearchEngine engine;
      private final String query;

      public SearchQuery(SearchEngine type, String word) {
         Intrinsics.checkParameterIsNotNull(type, "type");
         Intrinsics.checkParameterIsNotNull(word, "word");
         this.engine = type;
         this.query = word;
      }

      public final String getQuery() {
         return this.query;
      }

      /**
       * Two queries are equal when they hold the same engine singleton and equal words. Because
       * SearchEngine does not override equals, engines match only by identity.
       */
      public boolean equals(Object other) {
         if (this != other) {
            if (other instanceof SearchQuery) {
               SearchQuery that = (SearchQuery)other;
               if (Intrinsics.areEqual(this.engine, that.engine) && Intrinsics.areEqual(this.query, that.query)) {
                  return true;
               }
            }

            return false;
         } else {
            return true;
         }
      }

      /**
       * Computed as 31 times the engine hash plus the words hash. The null branches fall back to
       * 0, but they are not reached, because the constructor rejects nulls.
       */
      public int hashCode() {
         SearchEngine engine = this.engine;
         int zero = 0;
         int hash;
         if (engine != null) {
            hash = engine.hashCode();
         } else {
            hash = 0;
         }

         int result = hash * 31;
         String query = this.query;
         hash = zero;
         if (query != null) {
            hash = query.hashCode();
         }

         return result + hash;
      }

      public String toString() {
         // The labels are type and word rather than the field names. The engine is printed through
         // the default Object.toString, since no engine class overrides it.
         return "TypeAndWold(type=" + this.engine + ", word=" + this.query + ")";
      }
   }
}
