/*
 * Builds one block of search suggestions for a category type. The constructor inflates a layout,
 * copies the cached hot-keyword titles for that type into mData, styles the title row and binds a
 * RecyclerView adapter to the list. The type string drives every per-category choice through
 * string switches. Types other than the three known ones get an empty tag and keep the layout's
 * default title styling. When the adapter reports a tapped keyword through onKeywordSearch, the
 * view forwards it to TabController with a tag derived from the same type.
 */
package com.syrenor.spn.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.syrenor.spn.tab.TabController;
import com.calmeto.main.search.adapter.HotSearchAdapter;
import com.calmeto.main.search.bean.HotkeyListBean;
import com.calmeto.main.search.suggest.SearchDataCache;
import com.calmeto.main.search.view.HotSearchListener;
import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 搜索建议项视图（三种类型：hot、movie、music）。<br>
 */
public final class SearchSuggestView extends RelativeLayout implements HotSearchListener {

    /**
     * Holds no members; it exists only as a static companion instance.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    private final View root;
    private final String type;
    /**
     * The suggestion titles shown by the list. setupViews hands this list to the adapter, and
     * replacing the field later with setMData does not call the adapter again.
     */
    private ArrayList<String> mData = new ArrayList();

    /**
     * Order matters: loadSuggestions must fill mData before setupViews hands it to the adapter.
     * The root is inflated without a parent and then added as this layout's child.
     */
    public SearchSuggestView(Context context, String type) {
        super(context);
        this.type = type;
        View view = LayoutInflater.from(context).inflate(R.layout.view_search_pager_suggest, (ViewGroup)null);
        this.root = view;
        this.loadSuggestions();
        this.setupViews();
        this.addView(this.root);
    }

    public final String getType() {
        return this.type;
    }

    public final View getRoot() {
        return this.root;
    }

    public final ArrayList<String> getMData() {
        return this.mData;
    }

    public final void setMData(ArrayList<String> mData) {
        this.mData = mData;
    }

    /**
     * Appends the title of each cached entry for this type to mData without clearing it first. A
     * second call therefore duplicates every title, and an empty cached list leaves mData
     * unchanged.
     */
    public final void loadSuggestions() {
        List list = SearchDataCache.getInstance().getHotkeyList(this.type).list;
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            HotkeyListBean.ListBean bean = (HotkeyListBean.ListBean)iterator.next();
            this.mData.add(bean.title);
        }

    }

    /**
     * Styles the title row, then binds the list. The adapter is built with the type's tag and with
     * this view as its listener, so taps come back to onKeywordSearch.
     */
    public final void setupViews() {
        this.applyTitleBackground();
        this.applyTitleIcon();
        this.applyTitleText();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        RecyclerView recyclerView = (RecyclerView)this.root.findViewById(R.id.list_suggest);
        recyclerView.setLayoutManager((RecyclerView.LayoutManager)layoutManager);
        recyclerView = (RecyclerView)this.root.findViewById(R.id.list_suggest);
        HotSearchAdapter adapter = new HotSearchAdapter(this.getViewTag(), this);
        adapter.setData(this.mData);
        Unit unit = Unit.INSTANCE;
        recyclerView.setAdapter((RecyclerView.Adapter)adapter);
    }

    /**
     * Maps the type to the adapter tag; for example, "moviecatetag" gives "hot_search_movie". The
     * hashCode switch with an equals check is how Java switches on strings, and any other type
     * returns an empty string.
     */
    private final String getViewTag() {
        String type = this.type;
        switch(type.hashCode()) {
            case 762190886:
                if (type.equals("musiccatetag")) {
                    return "hot_search_music";
                }
                break;
            case 1555077307:
                if (type.equals("moviecatetag")) {
                    return "hot_search_movie";
                }
                break;
            case 2034149105:
                if (type.equals("adultcatetag")) {
                    return "hot_search";
                }
        }

        return "";
    }

    /**
     * Sets the title row background for the three known types; any other type leaves the layout's
     * own background.
     */
    private final void applyTitleBackground() {
        String type = this.type;
        switch(type.hashCode()) {
            case 762190886:
                if (!type.equals("musiccatetag")) {
                    return;
                }

                ((LinearLayout)this.root.findViewById(R.id.search_title_layout)).setBackgroundResource(R.drawable.search_music_bg);
                return;
            case 1555077307:
                if (!type.equals("moviecatetag")) {
                    return;
                }

                ((LinearLayout)this.root.findViewById(R.id.search_title_layout)).setBackgroundResource(R.drawable.search_movie_bg);
                return;
            case 2034149105:
                if (!type.equals("adultcatetag")) {
                    return;
                }

                ((LinearLayout)this.root.findViewById(R.id.search_title_layout)).setBackgroundResource(R.drawable.search_hot_bg);
            default:
                return;
        }
    }

    /**
     * Picks the title icon drawable with the same type mapping; unknown types keep the icon from
     * the layout.
     */
    private final void applyTitleIcon() {
        String type = this.type;
        switch(type.hashCode()) {
            case 762190886:
                if (!type.equals("musiccatetag")) {
                    return;
                }

                ((ImageView)this.root.findViewById(R.id.search_title_icon)).setBackgroundResource(R.drawable.ic_music_note_green);
                return;
            case 1555077307:
                if (!type.equals("moviecatetag")) {
                    return;
                }

                ((ImageView)this.root.findViewById(R.id.search_title_icon)).setBackgroundResource(R.drawable.ic_movie_blue);
                return;
            case 2034149105:
                if (!type.equals("adultcatetag")) {
                    return;
                }

                ((ImageView)this.root.findViewById(R.id.search_title_icon)).setBackgroundResource(R.drawable.ic_hot_red);
            default:
        }
    }

    /**
     * Sets the title text from a string resource and a per-type text color given as an opaque ARGB
     * int; unknown types keep the layout's text.
     */
    private final void applyTitleText() {
        String type = this.type;
        switch(type.hashCode()) {
            case 762190886:
                if (!type.equals("musiccatetag")) {
                    return;
                }

                TextView titleView = (TextView)this.root.findViewById(R.id.search_title);
                titleView.setText(ResourceUtil.getString(R.string.tab_music));
                ((TextView)this.root.findViewById(R.id.search_title)).setTextColor(0xFF00C853);
                return;
            case 1555077307:
                if (!type.equals("moviecatetag")) {
                    return;
                }

                titleView = (TextView)this.root.findViewById(R.id.search_title);
                titleView.setText(ResourceUtil.getString(R.string.tab_movie));
                ((TextView)this.root.findViewById(R.id.search_title)).setTextColor(0xFF304FFE);
                return;
            case 2034149105:
                if (!type.equals("adultcatetag")) {
                    return;
                }

                titleView = (TextView)this.root.findViewById(R.id.search_title);
                titleView.setText(ResourceUtil.getString(R.string.search_tab_hot_query));
                ((TextView)this.root.findViewById(R.id.search_title)).setTextColor(Color.RED);
            default:
        }
    }

    /**
     * Returns the same tag values as getViewTag, here used as the extra argument of the search
     * call; unknown types give an empty string.
     */
    private final String getDottingExt() {
        String type = this.type;
        switch(type.hashCode()) {
            case 762190886:
                if (!type.equals("musiccatetag")) {
                    return "";
                }

                return "hot_search_music";
            case 1555077307:
                if (!type.equals("moviecatetag")) {
                    return "";
                }

                return "hot_search_movie";
            case 2034149105:
                if (!type.equals("adultcatetag")) {
                    return "";
                }

                return "hot_search";
            default:
                return "";
        }
    }

    /**
     * Turns a null keyword into an empty string before searching and ignores extra. It always
     * passes "address" and this view's tag to TabController.
     */
    @Override
    public void onKeywordSearch(String text, String extra) {
        String str = text == null ? "" : text;
        TabController.INSTANCE.searchOrOpen(str, "address", this.getDottingExt());
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
