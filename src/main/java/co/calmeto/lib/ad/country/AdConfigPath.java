/*
 * Resolves once, at class initialization, the "adconfig" directory path from FileUtil with a
 * trailing separator, or "" when FileUtil returns null; getConfigDir returns that cached value.
 */
package co.calmeto.lib.ad.country;

import android.content.Context;

import com.common.unit.FileUtil;

import java.io.File;

import us.zaltemex.common.a.BaseApplication;

public final class AdConfigPath {
  public static final AdConfigPath instance = new AdConfigPath();
  /**
   * Must follow instance, because static initializers run in order and instance is still null
   * before its own line.
   */
  private static String configDir = AdConfigPath.instance.resolveConfigDir(BaseApplication.getContext(), "adconfig");

  public final String getConfigDir() {
    return configDir;
  }

  private final String resolveConfigDir(Context context, String configDirName) {
    File dir = FileUtil.getDirectory(context, configDirName);
    if (dir != null) {
      return dir.getAbsolutePath() + File.separator;
    } else {
      return "";
    }
  }

  private AdConfigPath() {
  }
}
