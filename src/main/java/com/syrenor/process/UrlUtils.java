/*
 * Provides string-level helpers for the browser to classify URLs by scheme, normalize and complete
 * typed addresses, and pull out hosts and file extensions. The short public methods at the top
 * delegate to the fuller implementations below. Parsing uses java.net.URL, android Uri and
 * Patterns.WEB_URL. Most methods return "" or null on empty or unparseable input instead of
 * throwing; fixUrl is an exception and needs a non-null argument.
 */
package com.syrenor.process;

import android.net.Uri;
import android.text.TextUtils;

import android.util.Patterns;
import android.webkit.URLUtil;

import java.net.URLDecoder;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    /**
     * Case-insensitive. Group 1 is the scheme with its separator ("://" for http, https and file;
     * ":" for inline, data, about and javascript), and group 2 is the rest.
     */
    public static final Pattern PROTOCOL_PATTERN = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");

    public static final Pattern webUrlPattern = Patterns.WEB_URL;

    public static String getHost(String url) {
        return getHostFromUri(url);
    }

    public static String getUrlHost(String url) {
        return extractHost(url);
    }

    public static String getIconUrl(String url) {
        return getFaviconUrl(url);
    }

    /**
     * The browser's own pages: about: pages and the error pages.
     */
    public static boolean isInternalUrl(String url) {
        return isAboutUrl(url) || isErrorUrl(url);
    }

    /**
     * A link that leads nowhere (javascript:void(0) and the like).
     */
    public static boolean isInvalidUrl(String url) {
        return isVoidScript(url);
    }

    /**
     * file: and ftp: URLs, which isValidUrl leaves out.
     */
    public static boolean isSpecialUrl(String url) {
        return isFileUrl(url) || isFtpUrl(url);
    }

    public static boolean isUrl(String text) {
        return isValidWebUrl(text);
    }

    public static String fixUrlIfNeeded(String url) {
        return fixUrl(url);
    }

    public static String normalizeUrl(String url) {
        return normalizeScheme(url);
    }

    public static String getDisplayUrl(String url) {
        return stripScheme(url);
    }

    /**
     * URL-decoded text; the text itself where it can't be decoded.
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public static String guessDownloadFileType(String url) {
        return url == null ? null : getFileExtension(Uri.parse(url).getPath());
    }

    public static String extractHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (!isHttpUrl(url) && !isHttpsUrl(url)) {
            url = "http://" + url;
        }
        String host = "";
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {
            return "";
        }

        // Input like "index.html" parses with that whole word as its host, so hosts ending in
        // .html or .htm are rejected and give "".
        if (host != null && !host.endsWith(".html") && !host.endsWith(".htm")) {
            return host;
        }

        return "";
    }

    public static boolean isErrorUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("content://tx-errors/");
    }

    public static String getHostFromUrl(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            // Unlike extractHost, a parse failure returns the input itself rather than "".
            return url;
        }
    }

    public static boolean isValidWebUrl(String url) {

        boolean isValid;
        try {
            if (Patterns.WEB_URL.matcher(url).matches()) {
                return true;
            }
            //解决部分链接有中文无法判定Url
            Pattern pattern = Pattern.compile("[^\\x00-\\xff]");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                int index = matcher.start();
                try {
                    url = (url.substring(0, index) + URLEncoder.encode(url.substring(index), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (Patterns.WEB_URL.matcher(url).matches()) {
                return true;
            }
            isValid = false;
        } catch (Throwable t) {
            t.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    public static String normalizeScheme(String url) {

        if (url == null) {
            return "";
        } else {

            // With no colon, colonIndex is -1 and the loop is skipped.
            int colonIndex = url.indexOf(':');
            boolean allLower = true;
            for (int i = 0; i < colonIndex; i++) {
                char ch = url.charAt(i);
                if (!Character.isLetter(ch)) {
                    break;
                }
                allLower &= Character.isLowerCase(ch);
                if (i == colonIndex - 1 && !allLower) {
                    url = url.substring(0, colonIndex).toLowerCase() + url.substring(colonIndex);
                }
            }

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (url.startsWith("http:/") || url.startsWith("https:/")) {
                        url = url.replaceFirst("/", "//");
                    } else {
                        url = url.replaceFirst(":", "://");
                    }
                }
            }
            return url;
        }

    }

    /**
     * Return true if the url is for an about: page
     */
    public static boolean isAboutUrl(String url) {
        return url != null && url.startsWith("about:");
    }

    /**
     * Return true if the url is for a file content.
     */
    public static boolean isFileUrl(String url) {
        return url != null && url.startsWith("file:");
    }

    /**
     * Return true if the url is a javascript: url.
     */
    public static boolean isJavaScriptUrl(String url) {
        return url != null && url.startsWith("javascript:");
    }

    /**
     * Return true if the url is for an http: page
     */
    public static boolean isHttpUrl(String url) {
        return url != null && url.length() > (7 - 1) && url.substring(0, 7).equalsIgnoreCase("http://");
    }

    /**
     * Return true if the url is for an https: page
     */
    public static boolean isHttpsUrl(String url) {
        return url != null && url.length() > (8 - 1) && url.substring(0, 8).equalsIgnoreCase("https://");
    }

    /**
     * Return true if the url is for an http: or https: page.
     */
    public static boolean isWebUrl(String url) {
        return !TextUtils.isEmpty(url) && (isHttpUrl(url) || isHttpsUrl(url));
    }

    public static String stripScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        } else if (isHttpUrl(url)){
            return url.substring(7);
        }else if (isHttpsUrl(url)) {
            return url.substring(8);
        }else {
            return url;
        }
    }

    public static boolean isContentUrl(String url) {
        return url != null && url.startsWith("content:");
    }

    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            return isAboutUrl(url) || isHttpUrl(url) || isHttpsUrl(url) || isJavaScriptUrl(url) || isContentUrl(url);
        }
    }

    public static String fixUrl(String url) {
        // url must not be null, because isEmpty is called on it directly.
        if (url.isEmpty()) {
            return url;
        } else {
            url = normalizeScheme(url);
            return !isValidUrl(url) ? "http://" + url : url;
        }
    }

    public static String ensureHttpPrefix(String baseUrl) {
        if (baseUrl == null) {
            return "";
        } else {
            String urlWithProtocol = normalizeScheme(baseUrl);
            // Stricter than fixUrl: only http: and https: are left unprefixed, and null gives "".
            return !urlWithProtocol.startsWith("http:") && !urlWithProtocol.startsWith("https:") ? "http://" + urlWithProtocol : urlWithProtocol;
        }
    }

    public static boolean isFtpUrl(String url) {
        return url != null && url.length() >= (6) && url.substring(0, 6).equalsIgnoreCase("ftp://");
    }

    public static boolean isVoidScript(String url) {
        // Exact, case-sensitive matches only; variants with spaces or other casing are not caught.
        return "javascript:void(0);".equals(url) || "javascript:void(0)".equals(url) || "javascript:;".equals(url);
    }

    public static String getHostFromUri(String url) {
        String host = "";
        if (TextUtils.isEmpty(url)) {
            return host;
        }else {
            try {
                // A relative string such as "abc" has no host, so getHost returns null and the
                // method returns "".
                host = Uri.parse(url).getHost();
                if (host != null) {
                    return host;
                }
            }catch (Exception e) {
                return "";
            }

        }

        return "";
    }

    public static String getFaviconUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            String host = Uri.parse(url).getHost();
            if (!TextUtils.isEmpty(host)){
                // Builds an icon-service request for the host at size 80; a URL without a host
                // gives null.
                return "https://i.olsh.me/icon?url=" + host + "&size=80";
            }
        }catch (Exception e) {
            return null;
        }

        return null;
    }

    public static String getFileExtension(String url) {
        if (url == null || url.endsWith("/")) {
            return null;
        } else {
            // lastIndexOf returns -1 when there is no slash, so index becomes 0 and the whole
            // string is used; index is never negative.
            int index = url.lastIndexOf("/") + 1;
            if (index >= 0) {
                url = url.substring(index);
                index = url.lastIndexOf(".");
                // A trailing dot or no dot gives null; "a/b.tar.gz" gives "gz".
                if (index >= 0 && index < url.length() - 1) {
                    ++index;
                    url = url.substring(index);
                    return url;
                }
            }

            return null;
        }
    }

    public static String getVideoExtension(String videoUrl) {
        String videoExtension = null;
        Uri videoUri = Uri.parse(videoUrl);
        videoExtension = getFileExtension(videoUri.getPath());

        // Falls back to the path of the "url" query parameter, then to "mp4" when neither gives an
        // extension FileTypeHelper treats as video.
        if (!FileTypeHelper.instance.isVideo(videoExtension)) {
            videoExtension = videoUri.getQueryParameter("url");
            if (videoExtension!=null) {
                videoExtension = getFileExtension(Uri.parse(videoExtension).getPath());
            }
            if (!FileTypeHelper.instance.isVideo(videoExtension)) {
                videoExtension = "mp4";
            }
        }
        return videoExtension;
    }
}
