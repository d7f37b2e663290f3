package com.syrenor.spn.adblock;

import java.io.File;

import us.zaltemex.common.a.BaseApplication;

/**
 * The folder in the app's private files dir that holds the downloaded ad-block rules.
 */
public class AdblockPaths {
    public static final String adblockDir = BaseApplication.getContext().getFilesDir() + File.separator + "adblock";
}
