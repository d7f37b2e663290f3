/*
 * Serves cached content entries in rotating batches of three. The list is stored in Prefs as a
 * JSON string, parsed with Gson into SqContentInfo and converted to VideoInfo. A stored offset
 * advances on each getNextBatch call, so successive calls walk through the list. Display depends
 * on two boolean preferences, and a refresh depends on a weekly timestamp or an empty cache. The
 * single instance comes from getInstance.
 */
package com.calmeto.main.search2;

import android.text.TextUtils;

import com.calmeto.main.video.VideoInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.ThreadPools;

public class SqContentManager {

  private final StringBuilder builder = new StringBuilder();
  private final Formatter formatter = new Formatter(builder, Locale.getDefault());

  private SqContentManager() {
  }

  // 使用静态内部类实现单例模式，推迟单例的创建，也能实现延迟加载
  private static class SingletonHolder {
    private static final SqContentManager instance = new SqContentManager();
  }

  public static SqContentManager getInstance() {
    return SingletonHolder.instance;
  }

  private void onContentLoaded(List<SqContentInfo> contentList, Object obj) {
  }

  public static final String KEY_LAST_UPDATE_TIME = "key_last_update_time";
  public static final String KEY_CONTENT_DATA = "key_sq_content_data";
  public static final String KEY_CONTENT_OFFSET = "key_sq_content_offset";
  public static final String KEY_CONTENT_SWITCH = "mmkv_key_need_show_ses_content_switch";
  public static final String KEY_CONTENT_CLOUD = "mmkv_key_need_show_ses_content_cloud";
  public static final String KEY_CONTENT_CLICK_COUNT = "key_sq_content_click_count";
  public static final String KEY_USER_TAG = "key_user_tag";

  /**
   * 604,800,000 ms, which is below Integer.MAX_VALUE, so the int does not overflow.
   */
  private static final int ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
  private static final int SHOW_COUNT = 3; // 每次显示3个

  // 按需更新内容数据
  public void updateIfNeeded() {

    if (!needsUpdate()) {
      return;
    }

    // The update runs on the ThreadPools executor so the caller is not blocked.
    ThreadPools.execute(this :: updateInBackground);
  }

  private void updateInBackground() {

    List<SqContentInfo> cacheList = null;
    onContentLoaded(cacheList, null);
  }

  // 是否需要更新数据
  private boolean needsUpdate() {
    long now = System.currentTimeMillis();
    long lastUpdateTime = Prefs.getLong(KEY_LAST_UPDATE_TIME, 0);

    // With no stored timestamp, lastUpdateTime is 0, so the first check is true.
    return now - lastUpdateTime >= ONE_WEEK || isCacheEmpty();
  }

  // 缓存是否为空
  private boolean isCacheEmpty() {
    String cacheData = Prefs.getString(KEY_CONTENT_DATA, "");
    if (TextUtils.isEmpty(cacheData)) {
      return true;
    }

    // gson解析json 为 SqContentInfo
    Gson gson = new Gson();
    Type type = new TypeToken<List<SqContentInfo>>(){}.getType();
    List<SqContentInfo> cacheList = gson.fromJson(cacheData, type);

    return cacheList == null || cacheList.isEmpty();
  }

  // 获取下一批需要显示的内容
  public List<VideoInfo> getNextBatch() {

    if (!shouldShowContent()) {
      return null;
    }

    String cacheData = Prefs.getString(KEY_CONTENT_DATA, "");
    if (TextUtils.isEmpty(cacheData)) {
      return null;
    }

    // gson解析json 为 SqContentInfo
    Gson gson = new Gson();
    Type type = new TypeToken<List<SqContentInfo>>(){}.getType();
    List<SqContentInfo> cacheList = gson.fromJson(cacheData, type);
    if (cacheList == null || cacheList.isEmpty()) {
      return null;
    }

    List<VideoInfo> videoList = null;
    try {
      videoList = new ArrayList<>();
      int off = Prefs.getInt(KEY_CONTENT_OFFSET, 0);
      // Fewer than three entries left past the offset restarts from 0, e.g. size 10 with offset 9
      // leaves 1 and resets.
      if (cacheList.size() - off < SHOW_COUNT){
        off = 0;
      }

      // Batches count back from the end of the list: size 10 with offset 0 gives indexes 7..9,
      // offset 3 gives 4..6, and offset 6 gives 1..3. Lists of three or fewer are returned whole.
      List<SqContentInfo> subList = cacheList.size() <= SHOW_COUNT ? cacheList : cacheList.subList(cacheList.size() - off - SHOW_COUNT, cacheList.size() - off);
      int nxtOff = off + SHOW_COUNT;
      // The offset wraps to 0 once the next offset reaches the size: size 6 with offset 3 gives
      // nxtOff 6, so 0 is stored.
      Prefs.putInt(KEY_CONTENT_OFFSET, nxtOff >= cacheList.size() ? 0: nxtOff);

      for (SqContentInfo content : subList) {
        // Entries that fromSearchResult turns into null are dropped, so a batch can hold fewer
        // than three.
        VideoInfo videoInfo = VideoInfo.fromSearchResult(content);
        if (videoInfo != null) {
          videoList.add(videoInfo);
        }
      }
    } catch (Exception e) {
    }

    // If anything in the try block throws, the list built so far is returned, possibly empty.
    return videoList;
  }

  // 是否应该显示内容
  private boolean shouldShowContent() {
    boolean isShowed = Prefs.getBoolean(KEY_CONTENT_SWITCH, false);
    boolean cloudSwitch = Prefs.getBoolean(KEY_CONTENT_CLOUD, true);

    // Shown only when KEY_CONTENT_SWITCH is false and KEY_CONTENT_CLOUD is true, which are both
    // their defaults.
    return !isShowed && cloudSwitch;
  }

  // 统计用户的点击
  public void countUserClick() {
    int userTag = Prefs.getInt(KEY_USER_TAG, 0);

    // Counting happens only while the tag is 0. With a non-negative stored count, the first
    // counted click sets the tag to 1, and later calls change nothing.
    if (userTag == 0) {
      int count = Prefs.getInt(KEY_CONTENT_CLICK_COUNT, 0) + 1;
      Prefs.putInt(KEY_CONTENT_CLICK_COUNT, count);
      if (count >= 1) {
        Prefs.putInt(KEY_USER_TAG, 1);
      }
    }
  }
}
