// Stand-in for the MiniAbp ad-block engine (a closed native library): keeps named Adblock Plus
// rule sets and answers whether a URL is blocked. Supports the common filter forms: "||host^",
// "|start", "end|", "*", "^", "@@" exceptions, "!" comments; "$options" are ignored.
package com.qihoo.miniabp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Rule sets are compiled to regexes by name; isBlocked checks all names, so an exception in any
 * set unblocks a URL another set blocks, and the listener runs outside the lock.
 */
public class MiniAbpService {
    private static final MiniAbpService INSTANCE = new MiniAbpService();

    private final Map<String, List<Pattern>> blockRules = new LinkedHashMap<>();
    private final Map<String, List<Pattern>> allowRules = new LinkedHashMap<>();
    private boolean traceEnabled;
    private Listener listener;

    public interface Listener {
        /** Called for each blocked URL while tracing is enabled. */
        void onBlocked(String url);
    }

    public static MiniAbpService getInstance() {
        return INSTANCE;
    }

    public synchronized void setAdFilterTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Replaces the rule set stored under name; null or empty rules remove it. */
    public synchronized void putAdFilterRules(String name, String rules) {
        List<Pattern> block = new ArrayList<>();
        List<Pattern> allow = new ArrayList<>();
        if (rules != null) {
            for (String line : rules.split("\r?\n")) {
                String rule = line.trim();
                if (rule.isEmpty() || rule.startsWith("!") || rule.startsWith("[") || rule.contains("##")) {
                    continue;
                }
                boolean exception = rule.startsWith("@@");
                if (exception) {
                    rule = rule.substring(2);
                }
                int options = rule.indexOf('$');
                if (options >= 0) {
                    rule = rule.substring(0, options);
                }
                if (rule.isEmpty()) {
                    continue;
                }
                (exception ? allow : block).add(toPattern(rule));
            }
        }
        blockRules.put(name, block);
        allowRules.put(name, allow);
    }

    public boolean isBlocked(String url) {
        Listener l;
        synchronized (this) {
            if (url == null || !matches(blockRules, url) || matches(allowRules, url)) {
                return false;
            }
            l = traceEnabled ? listener : null;
        }
        if (l != null) {
            l.onBlocked(url);
        }
        return true;
    }

    private static boolean matches(Map<String, List<Pattern>> rules, String url) {
        for (List<Pattern> list : rules.values()) {
            for (Pattern p : list) {
                if (p.matcher(url).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Pattern toPattern(String rule) {
        StringBuilder re = new StringBuilder();
        int i = 0;
        if (rule.startsWith("||")) {
            re.append("^[a-zA-Z][a-zA-Z0-9+.-]*://([^/?#]*\\.)?");
            i = 2;
        } else if (rule.startsWith("|")) {
            re.append('^');
            i = 1;
        }
        boolean anchorEnd = rule.length() > i && rule.endsWith("|");
        int end = anchorEnd ? rule.length() - 1 : rule.length();
        for (; i < end; i++) {
            char c = rule.charAt(i);
            if (c == '*') {
                re.append(".*");
            } else if (c == '^') {
                re.append("(?:[^a-zA-Z0-9_.%-]|$)");
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        if (anchorEnd) {
            re.append('$');
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
    }
}
