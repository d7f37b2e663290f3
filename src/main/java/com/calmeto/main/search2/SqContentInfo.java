/*
 * Holds one content entry's display and download data on top of inherited DownloadInfo state, plus
 * a separately referenced DownloadInfo in mDownInfo. SqContentManager parses lists of it from
 * cached JSON with Gson.
 */
package com.calmeto.main.search2;

import com.calmeto.main.details.base.DownloadInfo;

import java.io.Serializable;

public class SqContentInfo extends DownloadInfo implements Serializable {
  /**
   * Fixed so serialized instances stay readable after class changes, as long as this value is
   * kept.
   */
  private static final long serialVersionUID = -671958543348052007L;
  public DownloadInfo mDownInfo;

  public String thumbnailUrl;
  public String id;
  public long dur;
  public String title;
  public String uploaderName;
  public String uploaderIconUrl;
  public long viewCount;
  public String textualUploadDate;
  public String des;
  public String channelCount;
  public String downurl;

  @Override
  public String toString() {
    // The label reads SqContentInfoEntity, and the downing value comes from DownloadInfo.
    return "SqContentInfoEntity{" +
    "mDownInfo=" + mDownInfo +
    ", thumbnailUrl='" + thumbnailUrl + '\'' +
    ", id='" + id + '\'' +
    ", dur=" + dur +
    ", title='" + title + '\'' +
    ", uploaderName='" + uploaderName + '\'' +
    ", uploaderIconUrl='" + uploaderIconUrl + '\'' +
    ", viewCount=" + viewCount +
    ", textualUploadDate='" + textualUploadDate + '\'' +
    ", des='" + des + '\'' +
    ", channelCount='" + channelCount + '\'' +
    ", downurl='" + downurl + '\'' +
    ", downing=" + downing +
    '}';
  }
}
