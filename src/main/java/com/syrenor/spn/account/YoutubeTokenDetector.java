package com.syrenor.spn.account;

import com.google.gson.Gson;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a YouTube page's HTML (as WebView.evaluateJavascript hands it back, a JSON string) and
 * tells the callback the signed-in account, or null when the page is not signed in.
 */
public class YoutubeTokenDetector {
    private static final Pattern LOGGED_IN = Pattern.compile("\"LOGGED_IN\"\\s*:\\s*true");
    private static final Pattern ID_TOKEN = Pattern.compile("\"ID_TOKEN\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern NAME = Pattern.compile("\"accountName\"\\s*:\\s*\\{\\s*\"simpleText\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PHOTO = Pattern.compile("\"accountPhoto\"\\s*:\\s*\\{\\s*\"thumbnails\"\\s*:\\s*\\[\\s*\\{\\s*\"url\"\\s*:\\s*\"([^\"]*)\"");

    private final TokenCallback callback;

    public interface TokenCallback {
        void onTokenResult(UserBean userBean);
    }

    public YoutubeTokenDetector(TokenCallback callback) {
        this.callback = callback;
    }

    public void onGetHtml(String html) {
        if (callback != null) {
            callback.onTokenResult(detect(html));
        }
    }

    private static UserBean detect(String html) {
        if (html == null || html.isEmpty() || "null".equals(html)) {
            return null;
        }
        String page = html;
        if (page.startsWith("\"")) {
            try {
                page = new Gson().fromJson(page, String.class);
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (page == null || !LOGGED_IN.matcher(page).find()) {
            return null;
        }
        Matcher token = ID_TOKEN.matcher(page);
        if (!token.find()) {
            return null;
        }
        return new UserBean(token.group(1), group(NAME, page), group(PHOTO, page));
    }

    private static String group(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
