package com.syrenor.spn.adblock;

import java.io.File;

import us.zaltemex.common.a.BaseApplication;

/**
 * Folders in the app's private files dir that hold the downloaded ad-block rules and ad-config files.
 */
public class AdblockPaths {
    public static final String adblockDir = BaseApplication.getContext().getFilesDir() + File.separator + "adblock";
    public static final String adConfigDir = BaseApplication.getContext().getFilesDir() + File.separator + "adconfig";
}
