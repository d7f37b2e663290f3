package com.syrenor.spn.downwebvideo;

import java.util.ArrayList;
import java.util.List;

/**
 * The streams of one sniffed media group and whether the user may pick only one of them.
 */
public class DownloadChoice {
    public boolean isSingleChoice;
    public List<DownloadItem> downCheckBeanList = new ArrayList<>();
}
