/*
 * Parses an address string with one regular expression into five fields, fills in defaults in the
 * constructor, and rebuilds the text in toString. The getters and setters sit between those two
 * steps. The setters store values as given, with none of the constructor's checks or defaults, and
 * toString joins whatever the fields hold.
 */
package com.syrenor.spn.download;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web address split into scheme, user info, host, port and path, so one part (the path) can be
 * changed and the address rebuilt. A missing scheme becomes http, a missing path "/", and the
 * default port of the scheme is left out of toString.
 */
public class WebAddress {

    /**
     * Groups: 1 is the scheme before "://", 2 is user info before "@", 3 is the host (a bracketed
     * literal or text up to the first '/', '?', '#' or ':'), 4 is the port digits (which may be
     * empty), and 5 is the rest from the first '/', '?' or '#'. DOTALL lets that rest span line
     * breaks.
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "^(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^/?#@]*)@)?(\\[[^\\]]*\\]|[^/?#:]*)(?::(\\d*))?([/?#].*)?$",
            Pattern.DOTALL);

    private String scheme;
    private String host;
    private int port;
    private String path;
    private String authInfo;

    public WebAddress(String address) {
        if (address == null) {
            throw new NullPointerException("address");
        }
        // Trimming lets an address with surrounding spaces match, since the pattern is anchored at
        // both ends.
        Matcher m = ADDRESS.matcher(address.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        // The scheme is lowercased so the "https" comparisons below and in toString match "HTTPS"
        // too.
        scheme = m.group(1) == null ? "" : m.group(1).toLowerCase(Locale.ROOT);
        authInfo = m.group(2) == null ? "" : m.group(2);
        host = m.group(3) == null ? "" : m.group(3);
        String portText = m.group(4);
        // -1 marks "no port given", which covers both a missing ":port" and a bare ":" with no
        // digits.
        port = -1;
        if (portText != null && portText.length() > 0) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                // Only digit runs reach parseInt, so this is hit when the number is too large for
                // an int, such as ten or more nines.
                throw new IllegalArgumentException("Bad port: " + address);
            }
        }
        path = m.group(5) == null ? "" : m.group(5);
        if (host.length() == 0 && scheme.length() == 0) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        // With no scheme, port 443 picks https: "example.com:443/x" becomes https with that port.
        if (port == 443 && scheme.length() == 0) {
            scheme = "https";
        } else if (scheme.length() == 0) {
            scheme = "http";
        }
        if (port == -1) {
            port = "https".equals(scheme) ? 443 : 80;
        }
        // A query or fragment with no path gets a leading slash: "?q=1" becomes "/?q=1".
        if (path.length() == 0) {
            path = "/";
        } else if (path.charAt(0) != '/') {
            path = "/" + path;
        }
    }

    @Override
    public String toString() {
        String portText = "";
        // The port is written only when it differs from the scheme's default: https on 8443 gives
        // ":8443", and http on 80 gives nothing.
        if ((port != 443 && "https".equals(scheme)) || (port != 80 && !"https".equals(scheme))) {
            portText = ":" + port;
        }
        String auth = authInfo.length() > 0 ? authInfo + "@" : "";
        return scheme + "://" + auth + host + portText + path;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(String authInfo) {
        this.authInfo = authInfo;
    }
}
