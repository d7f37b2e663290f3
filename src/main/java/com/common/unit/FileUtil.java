package com.common.unit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File and URL helpers: folders, reading and writing text, copying, extensions and formats.
 */
public class FileUtil {
    private static final String[] VIDEO_SITES = {"facebook.com", "fb.watch", "instagram.com", "twitter.com",
            "tiktok.com", "vimeo.com", "dailymotion.com", "pornhub.com"};
    private static final String[] MEDIA_FORMATS = {"mp4", "m3u8", "webm", "mov", "mkv", "3gp", "flv", "ts",
            "mp3", "m4a", "aac", "wav", "ogg"};
    private static final Pattern RESOLUTION = Pattern.compile("(?<![0-9])([1-9][0-9]{2,3})[pP](?![a-zA-Z0-9])");

    /**
     * A folder of that name in the app's external files, or in its internal files when there is no
     * external storage. Null when it cannot be made.
     */
    public static File getFolder(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static File getDirectory(Context context, String name) {
        return getFolder(context, name);
    }

    public static boolean makeDirs(String path) {
        File dir = new File(path);
        return dir.exists() || dir.mkdirs();
    }

    public static boolean prepareDir(String path) {
        return makeDirs(path);
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDir(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * The file's text as UTF-8, or null when it cannot be read.
     */
    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readSDFile(File file) {
        return readFile(file);
    }

    /**
     * Replaces the file's content with the text. An empty text writes nothing and returns false.
     */
    public static boolean writeFile(File file, String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies src to dest. Returns 0 on success, -1 when src is missing, -2 when the copy fails.
     */
    public static int copyFile(String src, String dest) {
        File in = new File(src);
        if (!in.isFile()) {
            return -1;
        }
        File out = new File(dest);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Opens the file in an app that views its type.
     */
    public static void openFile(Context context, String path) {
        try {
            File file = new File(path);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            String ext = getFileExtension(path);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime != null ? mime : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The last path segment: "/a/b.mp4" gives "b.mp4".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The lower-case extension of a path or URL, without the dot, query or fragment; "" without one.
     */
    public static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String p = path;
        int cut = p.indexOf('?');
        if (cut >= 0) p = p.substring(0, cut);
        cut = p.indexOf('#');
        if (cut >= 0) p = p.substring(0, cut);
        String name = p.substring(p.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    public static String getExtension(String path) {
        return getFileExtension(path);
    }

    /**
     * The media format of a URL from its extension; "mp4" when it has none.
     */
    public static String getFormat(String url) {
        String ext = getFileExtension(url);
        return TextUtils.isEmpty(ext) ? "mp4" : ext;
    }

    /**
     * A resolution such as "720p" named in the URL, or "".
     */
    public static String getResolution(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Matcher m = RESOLUTION.matcher(url);
        return m.find() ? m.group(1) + "p" : "";
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String formatDuration(int seconds) {
        return formatDuration((long) seconds);
    }

    public static boolean isNumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A page of a site whose videos the browser can fetch.
     */
    public static boolean isSupportedVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        for (String site : VIDEO_SITES) {
            if (lower.contains(site)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An http(s) link straight to a media file.
     */
    public static boolean isDownloadableLink(String url) {
        if (TextUtils.isEmpty(url) || !url.trim().toLowerCase(Locale.US).startsWith("http")) {
            return false;
        }
        String ext = getFileExtension(url.trim());
        for (String format : MEDIA_FORMATS) {
            if (format.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Links the download engine cannot fetch: in-page blob and data URLs, and empty ones.
     */
    public static boolean shouldIgnoreDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("blob:") || lower.startsWith("data:") || lower.startsWith("javascript:");
    }

    public static class TiktokSite {
        public static boolean isTiktokUrl(String url) {
            return !TextUtils.isEmpty(url) && url.toLowerCase(Locale.US).contains("tiktok.com");
        }
    }

    public static class CommonUtil {
        /**
         * A page of a supported video site other than TikTok, whose videos come as one array.
         */
        public static boolean isNonTiktokVideoSite(String url) {
            return isSupportedVideoUrl(url) && !TiktokSite.isTiktokUrl(url);
        }
    }

    public static class AdBlockScript {
        /**
         * Removes every element matching the CSS selector put in for %s.
         */
        public static final String REMOVE_ELEMENT_CHECK_JS = "(function(){var els=document.querySelectorAll('%s');"
                + "for(var i=0;i<els.length;i++){if(els[i].parentNode){els[i].parentNode.removeChild(els[i]);}}})();";
    }
}
