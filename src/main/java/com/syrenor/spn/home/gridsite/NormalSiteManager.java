package com.syrenor.spn.home.gridsite;

import com.google.gson.Gson;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.AssetReader;

import java.util.List;

/**
 * Process-wide singleton that loads the shortcut list from a bundled JSON asset.
 */
public class NormalSiteManager {
    private static final NormalSiteManager instance = new NormalSiteManager();

    private NormalSiteEntity siteEntity;

    public static NormalSiteManager getInstance() {
        return instance;
    }

    /**
     * Reads the asset as one concatenated string and parses it with Gson. The parsed root
     * overwrites the cached field on each call, and its list is returned as is.
     */
    public List<NormalSiteCellEntity> loadSites(String localPath) {
        String json = AssetReader.readAssetLinesConcatenated(BaseApplication.getContext(), localPath);

        Gson gson = new Gson();
        siteEntity = gson.fromJson(json, NormalSiteEntity.class);

        return siteEntity.list;
    }
}
