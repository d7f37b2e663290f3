/*
 * Runs a language picker in a dialog that defers the change until confirm. Tapping a tile only
 * moves a pending key and repaints the tiles. Confirm writes the pending key to Prefs and switches
 * the locale, but only when it differs from the saved key. The language list is parsed from an
 * asset JSON file in the constructor, and the tiles are bound in a fixed order that is paired by
 * index with that list.
 */
package com.calmeto.main.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.common.unit.AnalyticsReporter;
import com.calmeto.main.settings.model.LanguageItem;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.util2.LocaleUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.cache.AssetReader;
import us.zaltemex.common.cache.Prefs;

public class SelectLanguageDialog extends DialogFragment {
    /**
     * The tiles are added in bindViews in layout order; the tile at index i is painted with list
     * entry i.
     */
    private List<LanguageView> languageViews = new ArrayList<>();
    private List<LanguageItem> languages;
    /**
     * This holds the stored choice from when the dialog was built; pendingKey is the tile last
     * tapped and starts equal to it.
     */
    private String savedKey;
    private String pendingKey;

    public SelectLanguageDialog() {
        super();
        // The default is "en" when nothing has been stored yet.
        savedKey = Prefs.getString("mmkv_key_language_user_selected", "en");
        pendingKey = savedKey;
        Gson gson = new Gson();
        // The application context is used because the fragment has no context of its own until it
        // is attached, and the constructor runs before that.
        String languages = AssetReader.readAssetJoined(DvbApplication.getContext(),
                "conf_language_dialog.txt");
        this.languages = gson.fromJson(languages,
                new TypeToken<List<LanguageItem>>() {
                }.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_language, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        view.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClicked);
        view.findViewById(R.id.tv_confirm).setOnClickListener(this::onConfirmClicked);
        bindLanguageView(view, R.id.hindi);
        bindLanguageView(view, R.id.bengali);
        bindLanguageView(view, R.id.marathi);
        bindLanguageView(view, R.id.telugu);
        bindLanguageView(view, R.id.tamil);
        bindLanguageView(view, R.id.gujarati);
        bindLanguageView(view, R.id.kannada);
        bindLanguageView(view, R.id.malayalam);
        bindLanguageView(view, R.id.punjabi);
        bindLanguageView(view, R.id.english);
        bindLanguageView(view, R.id.indonesia);
        refreshLanguageViews();
    }

    private void onCancelClicked(View view) {
        AnalyticsReporter.logEventWithParam("dl_language", "value", "close");
        dismiss();
    }

    private void onConfirmClicked(View view) {
        // Confirming the same key, compared ignoring case, only closes the dialog; otherwise the
        // key is saved first, then the dialog closes, then LocaleUtil is called with source
        // "main".
        if (savedKey.equalsIgnoreCase(pendingKey)) {
            dismiss();
        } else {
            Prefs.putString("mmkv_key_language_user_selected", pendingKey);
            dismiss();
            LocaleUtil.selectLanguage(pendingKey, "main");
        }
    }

    private void bindLanguageView(View view, int viewId) {
        LanguageView languageView = view.findViewById(viewId);
        languageView.setOnClickListener(this::onLanguageClicked);
        languageViews.add(languageView);
    }

    /**
     * This handler only records the choice and repaints; nothing is persisted until confirm.
     */
    private void onLanguageClicked(View view) {
        if (null == view.getTag()) {
            return;
        }
        if (view.getTag() instanceof LanguageItem) {
            LanguageItem item = (LanguageItem) view.getTag();
            if (null != item) {
                pendingKey = item.getKey();
                refreshLanguageViews();
            }
        }
    }

    private void refreshLanguageViews() {
        // Painting is skipped when the list failed to parse, is empty, or the key is empty. The
        // loop walks the language list, so it needs at least as many bound tiles as list entries.
        if (null != languages && !languages.isEmpty()
                && !TextUtils.isEmpty(pendingKey)) {
            for (int i = 0; i < languages.size(); i++) {
                // Passing true selects the smaller 10sp name text used in this dialog.
                languageViews.get(i).setData(languages.get(i), pendingKey, true);
            }
        }
    }
}
