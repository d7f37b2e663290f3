package com.syrenor.spn.downwebvideo;

import android.text.TextUtils;

import com.common.unit.FileUtil;
import com.youtu.down.webdata.bean.DownloadInfo;
import com.youtu.down.webdata.bean.instagram.InstagramPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One downloadable stream row of the download dialog, and the readers that turn the sniffer's
 * messages and page beans into rows.
 * <p>
 * Messages: a plain text list of media links (parseTextUrlList), or a site marker ("v2mate",
 * "cloud") followed by a JSON object whose first array holds the streams, each as an object with
 * url (or downloadurl), resolution (or quality), format (or ext) and size. A "cloud" object may
 * carry isSingleChoice.
 */
public class DownloadItem implements Serializable {

    private static final Pattern LINK = Pattern.compile("https?://[^\\s\"'<>|,]+");

    public String name;
    public String tag;
    public String downloadurl;
    public String downloadaudiourl;
    public String resolution;
    public String format;
    public String audioformat;
    public String videoSizeShow;
    /** Bytes of the whole row; 2 marks a row whose link failed. */
    public long size;
    public long videosize;
    public long audiosize;
    public boolean checked;

    /** Every media link in the text, each as one row. Empty when the text has none. */
    public static List<DownloadItem> parseTextUrlList(String text) {
        List<DownloadItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return items;
        }
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            String url = m.group();
            if (!FileUtil.isDownloadableLink(url)) {
                continue;
            }
            DownloadItem item = new DownloadItem();
            item.downloadurl = url;
            item.format = FileUtil.getFormat(url);
            item.resolution = FileUtil.getResolution(url);
            items.add(item);
        }
        return items;
    }

    public static List<DownloadItem> parseVideoArray(String message) {
        return parseMediaArray(message);
    }

    public static List<DownloadItem> parseTiktokResponse(String message) {
        return parseMediaArray(message);
    }

    /** The streams of a marked JSON message; empty when it holds none or is not JSON. */
    public static List<DownloadItem> parseMediaArray(String message) {
        List<DownloadItem> items = new ArrayList<>();
        JSONObject json = toJson(message);
        if (json == null) {
            return items;
        }
        JSONArray array = firstArray(json);
        if (array != null) {
            readStreams(array, items);
        }
        return items;
    }

    /** The streams of a "cloud" message with its choice mode, or null when it is not JSON. */
    public static DownloadChoice parseMediaGroups(String message) {
        JSONObject json = toJson(message);
        if (json == null) {
            return null;
        }
        DownloadChoice choice = new DownloadChoice();
        choice.isSingleChoice = json.optBoolean("isSingleChoice", false);
        JSONArray array = firstArray(json);
        if (array != null) {
            readStreams(array, choice.downCheckBeanList);
        }
        return choice;
    }

    /** Movie rows: a JSON array (or an object holding one) of streams whose size is display text. */
    public static List<DownloadItem> parseMovieList(String json) {
        List<DownloadItem> items = new ArrayList<>();
        JSONArray array = null;
        try {
            String text = json.trim();
            array = text.startsWith("[") ? new JSONArray(text) : firstArray(new JSONObject(text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            DownloadItem item = readStream(o);
            if (item == null) {
                continue;
            }
            item.tag = "movie_down";
            item.name = o.optString("name", o.optString("title"));
            item.videoSizeShow = o.optString("size");
            items.add(item);
        }
        return items;
    }

    /** The post's media (each carousel child, or the post itself), videos by video_url. */
    public static List<DownloadItem> fromInstagram(InstagramPost post) {
        List<DownloadItem> items = new ArrayList<>();
        if (post == null || post.node == null) {
            return items;
        }
        List<InstagramPost.Node> nodes = post.node.children == null || post.node.children.isEmpty()
                ? java.util.Collections.singletonList(post.node) : post.node.children;
        for (InstagramPost.Node node : nodes) {
            String url = node.is_video && !TextUtils.isEmpty(node.video_url) ? node.video_url : node.display_url;
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            DownloadItem item = new DownloadItem();
            item.downloadurl = url;
            item.format = node.is_video ? "mp4" : "jpg";
            item.resolution = FileUtil.getResolution(url);
            items.add(item);
        }
        return items;
    }

    /** The video streams of a page; each carries the page's first audio stream for merging. */
    public static List<DownloadItem> fromWebInfo(DownloadInfo info) {
        List<DownloadItem> items = fromVideoStreams(info == null ? null : info.videos);
        if (info != null && info.audios != null && !info.audios.isEmpty()) {
            DownloadInfo.Stream audio = info.audios.get(0);
            for (DownloadItem item : items) {
                item.downloadaudiourl = audio.url;
                item.audioformat = audio.format;
                item.audiosize = audio.size;
            }
        }
        return items;
    }

    public static List<DownloadItem> fromVideoStreams(List<DownloadInfo.Stream> streams) {
        List<DownloadItem> items = new ArrayList<>();
        if (streams == null) {
            return items;
        }
        for (DownloadInfo.Stream stream : streams) {
            if (stream == null || TextUtils.isEmpty(stream.url)) {
                continue;
            }
            DownloadItem item = new DownloadItem();
            item.downloadurl = stream.url;
            item.resolution = stream.resolution;
            item.format = TextUtils.isEmpty(stream.format) ? FileUtil.getFormat(stream.url) : stream.format;
            item.videosize = stream.size;
            items.add(item);
        }
        return items;
    }

    private static JSONObject toJson(String message) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        int start = message.indexOf('{');
        int end = message.lastIndexOf('}');
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            return new JSONObject(message.substring(start, end + 1));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONArray firstArray(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            JSONArray array = json.optJSONArray(keys.next());
            if (array != null) {
                return array;
            }
        }
        return null;
    }

    private static void readStreams(JSONArray array, List<DownloadItem> into) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            DownloadItem item = o == null ? null : readStream(o);
            if (item != null) {
                into.add(item);
            }
        }
    }

    private static DownloadItem readStream(JSONObject o) {
        String url = o.optString("url", o.optString("downloadurl"));
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        DownloadItem item = new DownloadItem();
        item.downloadurl = url;
        item.downloadaudiourl = o.optString("audiourl", null);
        item.resolution = o.optString("resolution", o.optString("quality", FileUtil.getResolution(url)));
        item.format = o.optString("format", o.optString("ext", FileUtil.getFormat(url)));
        item.videosize = o.optLong("size", 0);
        return item;
    }
}
