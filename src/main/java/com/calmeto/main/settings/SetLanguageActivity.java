/*
 * Runs a full-screen language picker that applies a choice at once. It parses the language list
 * from an asset, binds eleven tiles in layout order and paints them with the stored key. Tapping a
 * different language saves the key, switches the locale and finishes the screen. The toolbar
 * navigation button also closes the screen, and swipe-back follows the left edge.
 */
package com.calmeto.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.calmeto.main.settings.model.LanguageItem;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.calmeto.main.swipefinish.SwipeBackLayout;
import com.calmeto.main.util2.LocaleUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.cache.AssetReader;
import us.zaltemex.common.cache.Prefs;

public class SetLanguageActivity extends SwipeBackActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private List<LanguageView> languageViews = new ArrayList<>();
    private String selectedKey;
    private List<LanguageItem> languages;

    public static void start(Context context) {
        Intent intent = new Intent(context, SetLanguageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_set_language);
        // The languages must be loaded before initViews, because initViews ends with
        // refreshLanguageViews, which reads the list and the key.
        loadLanguages();
        initViews();
    }

    private void loadLanguages() {
        // The default is "en" when no choice has been stored yet.
        selectedKey = Prefs.getString("mmkv_key_language_user_selected", "en");
        Gson gson = new Gson();
        // This reads conf_language.txt, a different asset from the dialog's
        // conf_language_dialog.txt, so the two pickers can list different entries.
        String languages = AssetReader.readAssetJoined(DvbApplication.getContext(),
                "conf_language.txt");
        this.languages = gson.fromJson(languages,
                new TypeToken<List<LanguageItem>>() {
                }.getType());

    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this);
        // Swipe-back tracks only the left edge of the screen.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        bindLanguageView(R.id.hindi);
        bindLanguageView(R.id.bengali);
        bindLanguageView(R.id.marathi);
        bindLanguageView(R.id.telugu);
        bindLanguageView(R.id.tamil);
        bindLanguageView(R.id.gujarati);
        bindLanguageView(R.id.kannada);
        bindLanguageView(R.id.malayalam);
        bindLanguageView(R.id.punjabi);
        bindLanguageView(R.id.english);
        bindLanguageView(R.id.indonesia);
        refreshLanguageViews();
    }

    /**
     * Tiles are appended in call order, and that order must match the order of entries in the
     * asset list.
     */
    private void bindLanguageView(int viewId) {
        LanguageView languageView = findViewById(viewId);
        languageView.setOnClickListener(this::onLanguageClicked);
        languageViews.add(languageView);
    }

    private void onLanguageClicked(View view) {
        if (null == view.getTag()) {
            return;
        }
        if (view.getTag() instanceof LanguageItem) {
            LanguageItem item = (LanguageItem) view.getTag();
            // Tapping the language already selected, compared ignoring case, does nothing.
            // Otherwise the key is stored before LocaleUtil runs with source "setting", and the
            // screen then finishes.
            if (null != item && !item.getKey().equalsIgnoreCase(selectedKey)) {
                Prefs.putString("mmkv_key_language_user_selected", item.getKey());
                LocaleUtil.selectLanguage(item.getKey(),"setting");
                finish();
            }
        }
    }

    private void refreshLanguageViews() {
        if (null != languages && !languages.isEmpty()
                && !TextUtils.isEmpty(selectedKey)) {
            for (int i = 0; i < languages.size(); i++) {
                // Passing false keeps the larger 12sp name text used on this full screen.
                languageViews.get(i).setData(languages.get(i), selectedKey, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The toolbar navigation is the only view given this listener, so any click that arrives
        // here closes the screen.
        finish();
    }
}
